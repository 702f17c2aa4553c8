/*
 * Gives each test the tools to start FastTrackActivity through Robolectric, restart it and drain
 * the main looper. It also finds and reads views, clicks, types, answers dialogs, reads toasts and
 * writes JPEG files. Tests call start first, and the view helpers then search the activity it set.
 * A static name cache is cleared before each test, so every test begins as if in a new process.
 */
package au.com.welvetia.smartclaim;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welvetia.smartclaim.fragments.PreviousValueFragment;
import au.com.welvetia.smartclaim.model.SubmissionData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the app as a user does and works its screens, with real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	/**
	 * Set by start and replaced on each restart, so the helpers always work on the latest
	 * activity.
	 */
	protected ActivityController<FastTrackActivity> controller;
	protected FastTrackActivity activity;

	@Before
	public void newProcess() throws Exception {
		// The remembered names are cached for the life of the process, which a test stands for.
		Field cache = PreviousValueFragment.class.getDeclaredField("previousValues");
		cache.setAccessible(true);
		// Setting the static field to null drops any names cached by an earlier test.
		cache.set(null, null);
	}

	protected FastTrackActivity start() {
		// setup takes the activity through creation until it is resumed and visible, and idle then
		// runs any work it posted.
		controller = Robolectric.buildActivity(FastTrackActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Pauses the running app and starts it again, as after leaving it. */
	protected FastTrackActivity restart() {
		// pause runs data.save in FastTrackActivity, so the activity started next can show what
		// was entered.
		controller.pause().stop().destroy();
		return start();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations run out. */
	protected static void settle() {
		// 600 ms of main-looper time is taken to be longer than the form's animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Idles until the background work shows, for ten seconds at most. */
	protected static void await(Callable<Boolean> done) throws Exception {
		// 500 tries with a 20 ms sleep each makes the ten seconds, and the sleep gives background
		// threads time to run. The loop ends the same way on success and on timeout, so the caller
		// must assert the result itself.
		for (int i = 0; i < 500 && !done.call(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	protected String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		EditText editor = view(id);
		editor.requestFocus();
		editor.setText(text);
		// Focus is cleared after typing, because the tests expect the field's text to be in the
		// form data once the field loses focus.
		activity.clearFocus();
	}

	protected SubmissionData data() {
		return activity.getSubmissionData();
	}

	protected View claim(int index) {
		return ((ViewGroup) view(R.id.claim_items)).getChildAt(index);
	}

	protected Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	protected String title() {
		return activity.getSupportActionBar().getTitle().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	protected static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Writes a one-colour JPEG into the folder. */
	protected static File jpeg(File folder, String name, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One opaque colour is enough for the file to decode as a real image.
		bitmap.eraseColor(0xFF3366CC);
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	protected static File imagesDirectory() {
		// This is the folder SubmissionData lists images from, so files written here show up in
		// the form.
		return SubmissionData.getImagesDirectory(RuntimeEnvironment.getApplication());
	}
}
