/*
 * Runs the app's activity once under Robolectric as a JUnit test started from main, which prints
 * each failure's trace and exits with status 0 on success and 1 otherwise. The test builds and
 * sets up the activity and lets the main looper idle. It then reads the title and renders the
 * decor view into an ARGB bitmap saved as a PNG.
 */
package au.com.welvetia.smartclaim;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric (no test): mvn -q test-compile exec:java@launch. It
 * prints the action bar's title and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		FastTrackActivity activity = Robolectric.buildActivity(FastTrackActivity.class).setup().get();
		// Runs work posted during setup before the title is read and the window drawn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(activity.getSupportActionBar().getTitle());

		View window = activity.getWindow().getDecorView();
		// The decor view has its size only after setup laid it out; createBitmap rejects a width
		// or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/start.png");
	}
}
