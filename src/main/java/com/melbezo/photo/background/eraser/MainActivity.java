/*
 * Runs the photo background-eraser screen. It loads the camera temp photo scaled to the screen,
 * wraps a mutable copy in a DrawView inside canvasView, and wires the buttons and seek bars to
 * that view. The unedited scaled bitmap is kept so that undo, redo and reset can each swap in a
 * new DrawView over a fresh copy. Stroke history lives in DrawView's static paths and undonePaths
 * lists: onClick moves entries between them and onDestroy clears them. A gallery pick is shown in
 * canvasImageView, and saving writes canvasView's drawing cache as a PNG.
 */
package com.melbezo.photo.background.eraser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.photo.common.BitmapScaler;
import com.photo.common.MenuActivityHelper;
import com.photo.common.PhotoConstant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity implements View.OnClickListener
{
	/**
	 * Static, so it is read once when the class loads rather than on each activity creation.
	 */
	private static String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
	/**
	 * Set once in onCreate, so every save during one activity's life reuses this name and writes
	 * to the same path.
	 */
	private static String currentFileName;
	private String newFolder;
	
	private DrawView drawView;
	private ImageView canvasImageView;
	private Button undoBtn, redoBtn, resetBtn, bgBtn, saveBtn;
	private SeekBar seekCursorDistance, seekCursorStroke;

	private RelativeLayout canvasView;
	/**
	 * Unedited scaled photo, null until the camera image finishes loading; every DrawView is built
	 * over a fresh copy of it.
	 */
	private Bitmap  bitmap;
	private int screenWidth, screenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		newFolder = "/PhotoBackgroundEraser/" + getString(R.string.app_name).replace(" ", "");

		undoBtn = findViewById(R.id.undoBtn);
		redoBtn = findViewById(R.id.redoBtn);
		resetBtn = findViewById(R.id.resetBtn);
		bgBtn = findViewById(R.id.bgBtn);
		saveBtn = findViewById(R.id.saveBtn);

		seekCursorDistance = findViewById(R.id.seekCursorDistance);
		seekCursorStroke = findViewById(R.id.seekCursorStroke);

		canvasView = findViewById(R.id.canvasView);
		canvasImageView = findViewById(R.id.canvasImageView);
		
		Bitmap upperBar = BitmapFactory.decodeResource(getResources(), R.drawable.upper_bar);

		DisplayMetrics display_metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display_metrics);
		screenWidth = display_metrics.widthPixels;
		// Usable height leaves out twice the upper bar bitmap's height, e.g. a 1920 px display
		// with a 100 px bar gives 1720.
		screenHeight = display_metrics.heightPixels - (upperBar.getHeight() * 2);

		// The loader must be initialised before any loadImage call, including the one in
		// onActivityResult.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		ImageLoader.getInstance().loadImage(Uri.fromFile(MenuActivityHelper.getCameraTempFile(this)).toString(),  new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				PhotoConstant.errorAlert(MainActivity.this);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				
				bitmap = BitmapScaler.getResizedBitmap(loadedImage, screenHeight, screenWidth);				
				// A mutable copy is drawn on, which keeps bitmap unchanged for later rebuilds.
				Bitmap b = bitmap.copy(bitmap.getConfig(), true);
				
				drawView = new DrawView(MainActivity.this, b);
				canvasView.addView(drawView);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

		undoBtn.setOnClickListener(this);
		redoBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		bgBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);

		seekCursorDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// the draw view exists only once the image has loaded
				if (drawView != null)
					drawView.onCursorDistance(progress);
			}
		});

		seekCursorStroke.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (drawView != null)
					drawView.onStrokeWidth(progress);
			}
		});
		
		// The banner is only built when an active network is reported; otherwise the layout is
		// made INVISIBLE, which still keeps its space.
		LinearLayout adLayout= findViewById(R.id.adlayout);
		if(isNetworkConnected()) {
			adLayout.setVisibility(View.VISIBLE);
			AdView adView = new AdView(this);
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adLayout.addView(adView);
			adView.loadAd(new AdRequest.Builder().build());
		} else {
			adLayout.setVisibility(View.INVISIBLE);
		}

		currentFileName = getFileName();
	}

	// check network connection
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any non-null active network counts as connected; its connected state is not checked.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		return true;
	}

	private String getFileName(){		   
		Calendar currentDate = Calendar.getInstance();  //Get the current date
		// MMM gives the month as short text and H an unpadded 24-hour hour, then minutes and
		// seconds.
		SimpleDateFormat formatter= new SimpleDateFormat("yyyyMMMddHmmss");
		return formatter.format(currentDate.getTime());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.undoBtn:
			if(DrawView.paths.size() > 0){
				// An odd count moves the last two entries, or one when only one exists; an even
				// count moves one. E.g. 3 paths leave 1 and 2 are undone, while 4 paths leave 3.
				if((DrawView.paths.size()-1)%2 == 0){
					DrawView.undonePaths.add(DrawView.paths.remove(DrawView.paths.size()-1));
					if(DrawView.paths.size()>0)
						DrawView.undonePaths.add(DrawView.paths.remove(DrawView.paths.size()-1));
				} else {
					DrawView.undonePaths.add(DrawView.paths.remove(DrawView.paths.size()-1));
				}

				// The old view is dropped and a new DrawView is built over a fresh copy of bitmap,
				// so nothing drawn on the old copy carries over.
				canvasView.removeView(drawView);
				Bitmap b = bitmap.copy(bitmap.getConfig(), true);
				drawView = new DrawView(MainActivity.this, b);
				canvasView.addView(drawView);
				drawView.postInvalidate();
			}
			break;
		case R.id.redoBtn:
			if(DrawView.undonePaths.size() > 0){
				// Same parity rule as undo, applied to undonePaths; a pair undone together is
				// added back in its original order because both lists are used from the end.
				if((DrawView.undonePaths.size()-1)%2 == 0) {
					DrawView.paths.add(DrawView.undonePaths.remove(DrawView.undonePaths.size()-1));
					if(DrawView.undonePaths.size() > 0)
						DrawView.paths.add(DrawView.undonePaths.remove(DrawView.undonePaths.size()-1));
				} else {
					DrawView.paths.add(DrawView.undonePaths.remove(DrawView.undonePaths.size()-1));
				}

				canvasView.removeView(drawView);
				Bitmap b = bitmap.copy(bitmap.getConfig(), true);
				drawView = new DrawView(MainActivity.this, b);
				canvasView.addView(drawView);
				drawView.postInvalidate();
			}
			break;
		case R.id.resetBtn:
			resetPopup();
			break;
		case R.id.bgBtn:
			MenuActivityHelper.callGalleryApp(this);
			break;

		case R.id.saveBtn:
			// Only IOExceptions reach here and are printed; FileNotFoundException is handled
			// inside saveImage with a toast.
			try {
				saveImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 201 with a returned URI is handled; other results are ignored.
		if(requestCode == 201 && data != null && data.getData()!=null) {
			Uri selectedImageUri = data.getData();
			// The decode is bounded by the same screen area the photo was scaled to.
			ImageSize targetImageSize = new ImageSize(screenWidth, screenHeight);
			ImageLoader.getInstance().loadImage(selectedImageUri.toString(), targetImageSize, 
					BitmapScaler.getDisplayImageOptions(false),  
					new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Clears any background drawable before the picked image is set.
					canvasImageView.setBackgroundDrawable(null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					PhotoConstant.errorAlert(MainActivity.this);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					canvasImageView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		} 
	}

	private boolean isSdPresent(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private void saveImage() throws IOException {
		String location;
		// Mounted external storage is used when available; otherwise the same folder path is
		// placed under the app's private files directory.
		if(isSdPresent()) {
			File folder = new File(extStorageDirectory + newFolder);
			if (!folder.exists())
				folder.mkdirs();
			location = extStorageDirectory + newFolder;
		} else {
			try{
				File myNewFolder = new File(this.getFilesDir() + newFolder);
				if (!myNewFolder.exists()) {
					myNewFolder.mkdirs();
				}
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "Desire folder in sd card not found",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			location = this.getFilesDir() + newFolder;
		}
		// With the fixed name from onCreate, a second save in the same session overwrites the
		// first file.
		final File file = new File( location +"/"+currentFileName+ ".png");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The drawing cache must be enabled before getDrawingCache to capture canvasView with
			// its child views, and it is turned off again after writing.
			canvasView.setDrawingCacheEnabled(true);
			Bitmap canvasBitmap = canvasView.getDrawingCache();
			// PNG is lossless, so the quality value has no effect on the output.
			canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			canvasView.setDrawingCacheEnabled(false);
			Toast.makeText(MainActivity.this, "Successfully saved",Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			Toast.makeText(MainActivity.this, e.toString()+"Error",Toast.LENGTH_LONG).show();
		}
	}

	private void resetPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reset Option!");
		builder.setMessage("Are You sure to reset all changing ?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// The current view and the picked background image are removed first, so reset
				// clears them even when no photo is loaded.
				canvasView.removeView(drawView);
				canvasImageView.setImageDrawable(null);
				// with no loaded photo there is no view to rebuild
				if (bitmap == null)
					return;

				Bitmap b = bitmap.copy(bitmap.getConfig(), true);
				// This view is built with the application context, unlike the undo and redo
				// rebuilds, which pass the activity.
				drawView = new DrawView(getApplicationContext(), b);

				canvasView.addView(drawView);
				canvasView.setBackgroundResource(R.drawable.bg);
				// Called on the new view after it is added, before the dialog closes.
				drawView.resetView();
				dialog.cancel();
			}
		});

		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// These lists are static on DrawView and outlive the activity, so they are emptied here so
		// that a new screen does not start with old paths.
		DrawView.paths.clear();
		DrawView.undonePaths.clear();
	}
}
