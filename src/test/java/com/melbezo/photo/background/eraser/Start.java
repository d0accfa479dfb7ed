/*
 * Runs as a single test that optionally supplies the photo, lets the activity settle for a fixed
 * time, then renders the screen and any showing dialog into one PNG.
 */
package com.melbezo.photo.background.eraser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.photo.common.MenuActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric, its host here: the photo named by -Dphoto takes the camera's
 * place, MainActivity opens, and what the screen shows is written to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String photo = System.getProperty("photo");
		// Files.copy without a replace option throws if the camera file already exists.
		if (photo != null)
			Files.copy(new File(photo).toPath(), MenuActivityHelper.getCameraTempFile(RuntimeEnvironment.getApplication()).toPath());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fixed 200 rounds, about 2 s of sleep with main-looper idling, rather than waiting on a
		// condition, so the shot shows whatever state the screen reached by then.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		// A dialog has its own window outside the activity's decor view, so the latest one, if
		// still showing, is drawn centred on top of the shot.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View alert = dialog.getWindow().getDecorView();
			canvas.translate((shot.getWidth() - alert.getWidth()) / 2f, (shot.getHeight() - alert.getHeight()) / 2f);
			alert.draw(canvas);
		}
		// Without -Dscreenshot the PNG goes to target/screenshot.png, relative to the working
		// directory.
		File out = new File(System.getProperty("screenshot", "target/screenshot.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(out));
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
