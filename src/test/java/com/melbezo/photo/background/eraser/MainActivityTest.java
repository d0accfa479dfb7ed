/*
 * Drives MainActivity under Robolectric with native graphics and checks what the canvas shows,
 * pixel by pixel. Each test first calls open, which optionally writes a solid photo as the camera
 * file, starts the activity and waits until a DrawView sits in canvasView or an alert is up.
 * Strokes reach the DrawView as touch events, and screenPixel renders the whole canvas to read
 * column 80, which every stroke crosses. Undo, redo and reset are checked both by pixels and by
 * the size of DrawView's static path lists.
 */
package com.melbezo.photo.background.eraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.photo.common.MenuActivityHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * BG is what an erased spot shows over the default background; PICKED fills the picked
	 * background image, so once it is picked an erased spot shows PICKED instead.
	 */
	private static final int BG = 0xFFFF00FF, PICKED = Color.GREEN;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private RelativeLayout canvasView;

	@After
	public void tearDown() {
		// bannerShowsOnlyWithANetwork also calls this mid-test, so that it can reopen the screen
		// under a changed network state.
		controller.destroy();
		// Resets the ImageLoader singleton, so the next test's activity meets an uninitialised
		// loader rather than one configured by the previous test.
		ImageLoader.getInstance().destroy();
	}

	/** Opens the screen, with a JPEG (no alpha) in the camera temp file if photo is set. */
	private void open(boolean photo) throws Exception {
		// JPEG stores no alpha, so the 80 x 60 photo is fully opaque and any transparency seen
		// later comes from erasing or lies outside the scaled photo.
		if (photo)
			solid(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 100,
					new FileOutputStream(MenuActivityHelper.getCameraTempFile(RuntimeEnvironment.getApplication())));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		canvasView = activity.findViewById(R.id.canvasView);
		// The alert branch lets open(false) return once the missing-photo error shows, since no
		// DrawView ever appears then.
		idleUntil(() -> drawView() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	private static Bitmap solid(int color) {
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds, about 5 s of sleep: the sleep gives time to work off the main
		// thread, and idle then runs what it posted to the main looper; the final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private DrawView drawView() {
		// With no children, getChildAt(-1) returns null, which fails instanceof, so this yields
		// null rather than throwing.
		View last = canvasView.getChildAt(canvasView.getChildCount() - 1);
		return last instanceof DrawView ? (DrawView) last : null;
	}

	private static Bitmap render(View view, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private int screenPixel(int y) {
		return render(canvasView, canvasView.getWidth(), canvasView.getHeight()).getPixel(80, y);
	}

	/** A stroke from x 40 to 120 with the finger at row y; it erases around x 80. */
	private void stroke(int y) {
		// action == 0 is ACTION_DOWN, placed at x 40; MOVE and UP both land at x 120, so the path
		// runs 40 to 120 at row y minus the cursor distance.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			drawView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == 0 ? 40 : 120, y, 0));
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickBackground() throws Exception {
		click(R.id.bgBtn);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://test.pictures/picked.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		solid(PICKED).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The picked URI is served from memory: its stream holds a PNG of the 80 x 60 PICKED
		// bitmap.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		ImageView image = activity.findViewById(R.id.canvasImageView);
		// The background shows in canvasImageView, so waiting for its drawable means the picked
		// image has been decoded and set.
		idleUntil(() -> image.getDrawable() != null);
	}

	@Test
	public void opensThePhotoScaledToTheCanvas() throws Exception {
		open(true);
		// The expected canvas is the screen less two bars of upper_bar's height; the DrawView is
		// rendered one pixel larger each way so that the pixel just past each edge can be read.
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels
				- 2 * BitmapFactory.decodeResource(activity.getResources(), R.drawable.upper_bar).getHeight();
		Bitmap drawn = render(drawView(), width + 1, height + 1);
		assertEquals(255, Color.alpha(drawn.getPixel(width - 1, height - 1)));
		// Alpha 0 just past the right and bottom edges, with 255 at the last inner pixel, proves
		// the photo was scaled to exactly width x height.
		assertEquals(0, Color.alpha(drawn.getPixel(width, height - 1)));
		assertEquals(0, Color.alpha(drawn.getPixel(width - 1, height)));
	}

	@Test
	public void missingPhotoShowsTheErrorAlertAndResetStillWorks() throws Exception {
		open(false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(drawView());
		click(R.id.resetBtn);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertNull(drawView());
	}

	@Test
	public void strokeErasesAtTheCursorDistanceInItsWidth() throws Exception {
		open(true);
		((SeekBar) activity.findViewById(R.id.seekCursorDistance)).setProgress(30);
		((SeekBar) activity.findViewById(R.id.seekCursorStroke)).setProgress(10);
		// Distance 30 and width 10: a finger at row 150 erases row 120, and the round stroke
		// reaches 5 rows either side, so 124 is cleared, 128 is not, and the finger's own row 150
		// is untouched.
		stroke(150);
		assertEquals(BG, screenPixel(120));
		assertEquals(BG, screenPixel(124));
		assertNotEquals(BG, screenPixel(128));
		assertNotEquals(BG, screenPixel(150));
	}

	@Test
	public void undoAndRedoFollowTheOddEvenRule() throws Exception {
		open(true);
		((SeekBar) activity.findViewById(R.id.seekCursorDistance)).setProgress(0);
		stroke(50);
		stroke(100);
		stroke(150);
		click(R.id.undoBtn); // 3 strokes: two are undone
		// Only row 50 stays erased, so the two undone are the last two drawn.
		assertEquals(BG, screenPixel(50));
		assertNotEquals(BG, screenPixel(100));
		assertNotEquals(BG, screenPixel(150));
		click(R.id.undoBtn); // 1 stroke: it is undone
		assertNotEquals(BG, screenPixel(50));
		click(R.id.redoBtn); // 3 undone: the first two drawn come back
		assertEquals(BG, screenPixel(50));
		assertEquals(BG, screenPixel(100));
		assertNotEquals(BG, screenPixel(150));
		stroke(200);
		assertEquals(BG, screenPixel(200)); // the rebuilt view erases as the seek bar shows
	}

	@Test
	public void pickedBackgroundShowsBehindThePhoto() throws Exception {
		open(true);
		ImageView image = activity.findViewById(R.id.canvasImageView);
		// Neither request code 202 nor a gallery result carrying no data sets a background, so the
		// image view stays empty.
		activity.onActivityResult(202, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.pictures/x")));
		activity.onActivityResult(201, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(image.getDrawable());
		pickBackground();
		// With the seek bars at their defaults, a finger at row 150 erases row 100, which the
		// later tests also rely on.
		stroke(150);
		assertEquals(PICKED, screenPixel(100));
	}

	@Test
	public void resetAsksThenRestoresPhotoAndDefaultBackground() throws Exception {
		open(true);
		stroke(150);
		stroke(200);
		// With two strokes, one undo leaves one stroke in each list, as the counts below check.
		click(R.id.undoBtn);
		pickBackground();
		click(R.id.resetBtn);
		// Declining the reset changes nothing: both lists keep their stroke and the picked
		// background still shows.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(1, DrawView.paths.size());
		assertEquals(1, DrawView.undonePaths.size());
		assertEquals(PICKED, screenPixel(100));
		click(R.id.resetBtn);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, DrawView.paths.size() + DrawView.undonePaths.size());
		// After reset the restored photo covers row 100 again, so it shows neither the picked
		// image nor BG; the next stroke then reveals the default background.
		assertNotEquals(PICKED, screenPixel(100));
		assertNotEquals(BG, screenPixel(100));
		stroke(150);
		assertEquals(BG, screenPixel(100));
	}

	@Test
	public void saveWritesThePngToExternalStorageOrElseTheAppFiles() throws Exception {
		open(true);
		stroke(150);
		// Mounted storage and app files are different roots, so each round finds exactly one saved
		// file under its own root.
		for (boolean mounted : new boolean[] {true, false}) {
			ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
			click(R.id.saveBtn);
			assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
			File root = mounted ? Environment.getExternalStorageDirectory() : activity.getFilesDir();
			File[] saved = new File(root, "PhotoBackgroundEraser/PhotoBackgroundEraser").listFiles();
			assertEquals(1, saved.length);
			Bitmap png = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
			// The saved PNG carries BG where erased rather than transparency, so the background is
			// composited into the file.
			assertEquals(BG, png.getPixel(80, 100));
			assertNotEquals(BG, png.getPixel(80, 150));
		}
	}

	@Test
	public void bannerShowsOnlyWithANetwork() throws Exception {
		open(true);
		LinearLayout ad = activity.findViewById(R.id.adlayout);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		tearDown();
		// With no active network the reopened screen leaves the ad layout invisible and empty.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(true);
		ad = activity.findViewById(R.id.adlayout);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertEquals(0, ad.getChildCount());
	}
}
