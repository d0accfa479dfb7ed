/*
 * Shows a one-button alert saying the image could not be loaded; OK only dismisses it.
 */
package com.photo.common;

import android.app.Activity;
import android.app.AlertDialog;

public class PhotoConstant {

	public static void errorAlert(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("The image could not be loaded.")
				.setPositiveButton("OK", null)
				.show();
	}
}
