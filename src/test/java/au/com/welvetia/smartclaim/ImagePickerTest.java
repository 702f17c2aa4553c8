/*
 * Drives the photo picker through Robolectric: each test opens it from the claim form and feeds it
 * a result as a library app or a camera would. Each test then confirms back to the form and checks
 * which files are listed in the images directory and what size they decode to. Before every test
 * the package manager is taught to resolve the library intent, but the camera intent only when a
 * test calls installCamera, so the picker's camera button depends on that order. Helpers search
 * the decor view for action-bar items and read image sizes without decoding pixels.
 */
package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuView;

import au.com.welvetia.smartclaim.fragments.ClaimFragment;
import au.com.welvetia.smartclaim.fragments.ImagePickerFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

public class ImagePickerTest extends AppTestBase {

	/**
	 * A fresh directory per test for source images, outside the app's own files directory;
	 * privateOrUnknownPicksAreRefused expects a pick from under getFilesDir to be refused.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void installLibraryAndCamera() {
		// Registers a resolver for the image library request so it resolves in every test; the
		// camera gets one only through installCamera.
		Intent library = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(library, new ResolveInfo());
	}

	/**
	 * Makes ACTION_IMAGE_CAPTURE resolvable; the camera test calls it after opening the picker
	 * once, so it sees the camera button hidden first and shown afterwards.
	 */
	private static void installCamera() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
	}

	/** Opens an empty picker from the form. */
	private void openPicker() {
		click(R.id.add_photo);
		assertTrue(shown() instanceof ImagePickerFragment);
	}

	/** Opens the picker on the listed photo. */
	private void openPhoto(int index) {
		((ViewGroup) view(R.id.photo_items)).getChildAt(index).performClick();
		idle();
	}

	/** The library app hands back what the user picked. */
	private void pick(Uri picked) {
		click(R.id.library);
		// The library button is expected to wrap the GET_CONTENT request in a chooser, so the
		// inner request is read from EXTRA_INTENT. The result is delivered against the chooser
		// intent as it was started, and a null picked gives a result with no data.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent chosen = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, chosen.getAction());
		assertEquals("image/*", chosen.getType());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
	}

	private void confirm() {
		click(R.id.confirm);
		assertTrue(shown() instanceof ClaimFragment);
	}

	/**
	 * Index 0 is the first photo added, as aLibraryFileOrContentIsCopiedAndListed checks with its
	 * widths of 40 and then 30.
	 */
	private File listedPhoto(int index) {
		return data().getImages(null).get(index);
	}

	/** Whether the action bar shows the item. */
	private boolean offered(int item) {
		return offered(activity.getWindow().getDecorView(), item);
	}

	/**
	 * Depth-first search for a menu item view with this id. A match answers with isShown(), so a
	 * hidden match counts as absent for its branch, while the loop still goes on through the other
	 * children.
	 */
	private static boolean offered(View view, int item) {
		if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == item) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (offered(group.getChildAt(i), item)) {
					return true;
				}
			}
		}
		return false;
	}

	private static BitmapFactory.Options bounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and builds no
		// bitmap, which is all the size checks need.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options;
	}

	@Test
	public void aLibraryFileOrContentIsCopiedAndListed() throws Exception {
		start();
		openPicker();
		// The confirm row stays hidden until something has been picked.
		assertEquals(View.GONE, view(R.id.confirm_photo).getVisibility());
		File picked = jpeg(folder.getRoot(), "receipt.jpg", 40, 30);
		pick(Uri.fromFile(picked));
		assertEquals(View.VISIBLE, view(R.id.confirm_photo).getVisibility());
		assertEquals(View.GONE, view(R.id.no_image).getVisibility());
		assertNotNull(((ImageView) view(R.id.image)).getDrawable());
		assertTrue(offered(R.id.action_confirm));
		assertFalse(offered(R.id.action_delete));
		confirm();

		openPicker();
		Uri content = Uri.parse("content://media.example/images/7");
		ContentResolver resolver = activity.getContentResolver();
		// The content URI is made readable through the resolver shadow, so this pick goes through
		// a stream rather than a file path.
		shadowOf(resolver).registerInputStream(content, new FileInputStream(jpeg(folder.getRoot(), "other.jpg", 30, 40)));
		pick(content);
		confirm();

		ViewGroup photos = view(R.id.photo_items);
		assertEquals(2, photos.getChildCount());
		assertEquals("Photo 2", text(photos.getChildAt(1), R.id.title));
		for (int i = 0; i < 2; i++) {
			// Both picks, the file URI and the content URI, must be stored as copies in the images
			// directory.
			assertEquals(imagesDirectory(), listedPhoto(i).getParentFile());
		}
		assertEquals(40, bounds(listedPhoto(0)).outWidth);
		assertEquals(30, bounds(listedPhoto(1)).outWidth);
		// The source file is copied, not moved or deleted.
		assertTrue(picked.exists());
	}

	/** Also an empty result and a content copy that breaks off. */
	@Test
	public void privateOrUnknownPicksAreRefused() throws Exception {
		start();
		openPicker();
		// A file under the app's own files directory gets the same gallery error as an http URI
		// and an empty result below.
		pick(Uri.fromFile(jpeg(activity.getFilesDir(), "private.jpg", 10, 10)));
		assertEquals(string(R.string.error_gallery), toast());
		// Clears recorded toasts so the next check only sees the toast from the following pick.
		ShadowToast.reset();
		pick(Uri.parse("http://example.com/receipt.jpg"));
		assertEquals(string(R.string.error_gallery), toast());
		ShadowToast.reset();
		pick(null);
		assertEquals(string(R.string.error_gallery), toast());
		Uri broken = Uri.parse("content://media.example/images/8");
		// This stream gives two bytes and then throws on the next read, so the copy fails part way
		// through. The picker must then stay empty and nothing may be listed.
		shadowOf(activity.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
				new ByteArrayInputStream(new byte[] { (byte) 0xFF, (byte) 0xD8 }), new InputStream() {
					@Override
					public int read() throws IOException {
						throw new IOException("provider gone");
					}
				}));
		pick(broken);
		assertEquals(View.GONE, view(R.id.confirm_photo).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.no_image).getVisibility());
		assertTrue(data().getImages(null).isEmpty());
	}

	@Test
	public void theCameraShowsOnlyWhenThereIsOneAndItsPhotoIsListed() throws Exception {
		start();
		openPicker();
		// No camera resolver is registered yet, so the button is hidden.
		assertEquals(View.GONE, view(R.id.camera).getVisibility());
		// Leaves the picker so it can be opened again once the camera is installed.
		activity.onBackPressed();
		idle();

		installCamera();
		openPicker();
		assertEquals(View.VISIBLE, view(R.id.camera).getVisibility());
		click(R.id.camera);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// The app chooses where the camera writes through EXTRA_OUTPUT; the test acts as the
		// camera by writing a 50 by 20 JPEG to that path.
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		jpeg(photo.getParentFile(), photo.getName(), 50, 20);
		// A null result intent, so the picker has to take the photo from the output file it chose.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(View.VISIBLE, view(R.id.confirm_photo).getVisibility());
		confirm();
		// The listed file is the camera's output file itself.
		assertEquals(Arrays.asList(photo), data().getImages(null));
		assertEquals("Photo 1", text(view(R.id.photo_items), R.id.title));
	}

	@Test
	public void largePhotosAreScaledAndTurnedPhotosUpright() throws Exception {
		start();
		openPicker();
		// A 1600 by 2000 source is stored at 800 by 1000, half size with its aspect kept.
		pick(Uri.fromFile(jpeg(folder.getRoot(), "large.jpg", 1600, 2000)));
		confirm();
		assertEquals(800, bounds(listedPhoto(0)).outWidth);
		assertEquals(1000, bounds(listedPhoto(0)).outHeight);

		// Each row holds an EXIF orientation and the expected stored width and height for a 60 by
		// 20 source. Turning it by 90 or 270 gives 20 by 60, while 180 keeps 60 by 20.
		int[][] turns = { { ExifInterface.ORIENTATION_ROTATE_90, 20, 60 }, { ExifInterface.ORIENTATION_ROTATE_180, 60, 20 },
				{ ExifInterface.ORIENTATION_ROTATE_270, 20, 60 } };
		for (int[] turn : turns) {
			File turned = jpeg(folder.getRoot(), "turned" + turn[0] + ".jpg", 60, 20);
			ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(turn[0]));
			exif.saveAttributes();
			openPicker();
			pick(Uri.fromFile(turned));
			confirm();
			// The latest confirmed photo is the last one listed.
			File saved = data().getImages(null).get(data().getImages(null).size() - 1);
			assertEquals(imagesDirectory(), saved.getParentFile());
			assertEquals(turn[1], bounds(saved).outWidth);
			assertEquals(turn[2], bounds(saved).outHeight);
		}
	}

	@Test
	public void retakeHidesTheConfirmRowAndAPickReplacesTheListedPhoto() throws Exception {
		// Written into the images directory before start, so the form lists it as photo 0 from the
		// outset.
		File original = jpeg(imagesDirectory(), "1.jpg", 10, 10);
		start();
		openPhoto(0);
		assertEquals(View.VISIBLE, view(R.id.confirm_photo).getVisibility());
		click(R.id.retake);
		settle();
		assertEquals(View.GONE, view(R.id.confirm_photo).getVisibility());

		pick(Uri.fromFile(jpeg(folder.getRoot(), "better.jpg", 20, 10)));
		assertEquals(View.VISIBLE, view(R.id.confirm_photo).getVisibility());
		// Alpha 1 checks that the confirm row came back fully opaque after the pick.
		assertEquals(1f, view(R.id.confirm_photo).getAlpha(), 0f);
		confirm();
		// A pick made after retake replaces the listed photo: the old file is deleted and the
		// count stays at one.
		assertFalse(original.exists());
		assertEquals(1, data().getImages(null).size());
		assertEquals(20, bounds(listedPhoto(0)).outWidth);
		assertEquals(1, ((ViewGroup) view(R.id.photo_items)).getChildCount());
	}

	@Test
	public void aListedPhotoIsDeleted() throws Exception {
		File photo = jpeg(imagesDirectory(), "1.jpg", 10, 10);
		start();
		openPhoto(0);
		assertTrue(offered(R.id.action_delete));
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		// The positive button confirms the delete dialog; the file must then be gone from both the
		// list and the disk.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown() instanceof ClaimFragment);
		assertEquals(0, ((ViewGroup) view(R.id.photo_items)).getChildCount());
		assertTrue(data().getImages(null).isEmpty());
		assertFalse(photo.exists());
	}
}
