package com.photo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

public class MenuActivityHelper {

	/** Where the camera leaves the photo that the editing screen opens. */
	public static File getCameraTempFile(Context context) {
		return new File(context.getExternalFilesDir(null), "camera_temp.jpg");
	}

	/** Starts the image picker; MainActivity handles its result under request code 201. */
	public static void callGalleryApp(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 201);
	}
}
