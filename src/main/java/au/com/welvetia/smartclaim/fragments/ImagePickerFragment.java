/*
 * Lets the user choose one claim photo from a gallery app or the camera, shows it, and on confirm
 * records it in the activity's SubmissionData before popping itself off the back stack. Three
 * files carry the state: originalImage is the photo passed to createInstance, imageFile is the
 * current choice and cameraFile is the pending capture target; the last two survive recreation
 * through the saved-state Bundle. A returned Uri goes from onActivityResult into setImageFile,
 * which downsamples it, applies EXIF rotation, copies or re-encodes it into the app's images
 * directory, then refreshes the panels and the options menu. done() reconciles the original and
 * current images with the submission data.
 */
package au.com.welvetia.smartclaim.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.welvetia.smartclaim.FastTrackActivity;
import au.com.welvetia.smartclaim.R;
import au.com.welvetia.smartclaim.interfaces.HasTitle;
import au.com.welvetia.smartclaim.interfaces.ResultCallback;
import au.com.welvetia.smartclaim.model.SubmissionData;
import au.com.welvetia.smartclaim.util.L;
import au.com.welvetia.smartclaim.util.ViewHelper;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class ImagePickerFragment extends SherlockFragment implements View.OnClickListener, ResultCallback, HasTitle{
	/**
	 * Request codes for the two pickers; onActivityResult handles every OK result whose code is
	 * not ACTIVITY_CAMERA as a library pick.
	 */
	private static final short ACTIVITY_LIBRARY = 6546;
	private static final short ACTIVITY_CAMERA = 2448;
	
	private static final String IMAGE_MIME = "image/*";
	/**
	 * Divisor for the downsampling factor in setImageFile, not a hard cap on the decoded size.
	 */
	public static final int MAX_IMAGE_SIZE = 800;

	/**
	 * The image key is used by both the arguments and the saved state; the camera key only by the
	 * saved state.
	 */
	private static final String STRING_IMAGE_FILE = "imageFile";
	private static final String STRING_CAMERA_FILE = "cameraFile";
	
	/**
	 * A null image gives a fragment with no arguments and no starting photo; otherwise the path
	 * becomes originalImage in onCreate.
	 */
	public static ImagePickerFragment createInstance(File image) {
		ImagePickerFragment frag = new ImagePickerFragment();
		if (image != null) {
			Bundle args = new Bundle();
			args.putString(STRING_IMAGE_FILE, image.getAbsolutePath());
			frag.setArguments(args);
		}
		return frag;
	}

	/**
	 * Null when the host is not a FastTrackActivity; done() then only deletes and pops.
	 */
	private SubmissionData data;

	private File cameraFile = null;
	private File originalImage = null;
	private File imageFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String imageFilePath = null;
		Bundle args = getArguments();
		// An unreadable original is dropped entirely, so done() never deletes or removes it.
		if (args != null) {
			imageFilePath = args.getString(STRING_IMAGE_FILE);
			if (imageFilePath != null) {
				originalImage = new File(imageFilePath);
				if (!originalImage.canRead()) {
					originalImage = null;
					imageFilePath = null;
				}
			}
		}
		// Saved state replaces the argument path, so an image cleared before recreation stays
		// cleared; originalImage still comes from the arguments.
		if (savedInstanceState != null) {
			imageFilePath = savedInstanceState.getString(STRING_IMAGE_FILE);
			String cameraFilePath = savedInstanceState.getString(STRING_CAMERA_FILE);
			if (cameraFilePath != null) {
				cameraFile = new File(cameraFilePath);
			}
		}
			
		if (imageFilePath != null) {
			imageFile = new File(imageFilePath);
			if (!imageFile.canRead()) {
				imageFile = null;
			}
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		View root = getView();
		if (root != null) {
			ImageView iv = (ImageView) root.findViewById(R.id.image);
			Drawable drawable = iv.getDrawable();
			// Bitmaps decoded here are held only by this view, so they are recycled once the view
			// is gone.
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmap.recycle();
			}
			iv.setImageBitmap(null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (imageFile != null)
			outState.putString(STRING_IMAGE_FILE, imageFile.getAbsolutePath());
		if (cameraFile != null)
			outState.putString(STRING_CAMERA_FILE, cameraFile.getAbsolutePath());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image_picker, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewHelper.setClickListener(view, this, R.id.library, R.id.camera, R.id.retake, R.id.confirm);
		
		// Each source button is hidden when no installed activity can handle its intent.
		PackageManager packageManager = view.getContext().getPackageManager();
		Intent testIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() == 0) {
			view.findViewById(R.id.camera).setVisibility(View.GONE);
		}
		
		Intent libraryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		libraryIntent.setType(IMAGE_MIME);
		list = packageManager.queryIntentActivities(libraryIntent, 0);
		if (list.size() == 0) {
			view.findViewById(R.id.library).setVisibility(View.GONE);
		}
		
		if (imageFile != null) {
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			iv.setImageURI(Uri.fromFile(imageFile));
		}
		refreshVisible();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FastTrackActivity) {
			data = ((FastTrackActivity) activity).getSubmissionData();
		}
	}
	
	/**
	 * A replaced or deleted original is removed from the submission and deleted from disk, then
	 * the current image, if any, is added.
	 */
	private void done() {
		if (originalImage != null && (imageFile == null || !originalImage.equals(imageFile))) {
			// Delete the original image
			if (data != null) data.removeImage(originalImage);
			originalImage.delete();
		}
		if (imageFile != null && data != null) {
			data.addImage(imageFile);
		}
		getFragmentManager().popBackStack();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.image_picker, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Delete is offered only while the shown image is still the original passed in.
		if (imageFile == null) {
			menu.findItem(R.id.action_confirm).setVisible(false);
			menu.findItem(R.id.action_delete).setVisible(false);
		} else {
			menu.findItem(R.id.action_confirm).setVisible(true);
			if (imageFile.equals(originalImage)) {
				menu.findItem(R.id.action_delete).setVisible(true);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_confirm:
				done();
				return true;
			case R.id.action_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.delete_photo_title)
					.setMessage(R.string.delete_photo_message)
					.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing imageFile first makes done() delete the original and add
							// nothing.
							imageFile = null;
							done();
						}
					}).setNegativeButton(R.string.no, null)
					.show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		if (activity == null) return;
		switch (v.getId()) {
		case R.id.library:
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				it.addCategory(Intent.CATEGORY_OPENABLE);
			}
			it.setType(IMAGE_MIME);
			startActivityForResult(Intent.createChooser(it, activity.getString(R.string.select_picture)), ACTIVITY_LIBRARY);
			break;
		case R.id.camera:
			it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Assigned before launch so onSaveInstanceState keeps the target if the activity is
			// recreated while the camera is open.
			cameraFile = newFile(activity, false);
			it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			// Launched from the activity rather than the fragment; the result comes back through
			// onActivityResult below with ACTIVITY_CAMERA.
			activity.startActivityForResult(it, ACTIVITY_CAMERA);
			break;
		case R.id.retake:
			ViewGroup vg = (ViewGroup) v.getParent();
			// Fades the button's parent group out over 500 ms; animatorListener then sets it GONE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(vg, "alpha", 1, 0).setDuration(500);
				anim.addListener(animatorListener);
				anim.start();
			} else {
				vg.setVisibility(View.GONE);
			}
			break;
		case R.id.confirm:
			done();
			break;
		}
	}
	
	/**
	 * Picks the public Pictures directory when external storage is mounted and forceInternal is
	 * false, otherwise the app's images directory, and returns an unused name there without
	 * creating the file.
	 */
	private static File newFile(Context context, boolean forceInternal) {
		File dir = null;
		if (!forceInternal && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			} else {
				dir = Environment.getExternalStorageDirectory();
				dir = new File(dir, "Pictures");
			}
		} else {
			dir = SubmissionData.getImagesDirectory(context);
		}
		long time = System.currentTimeMillis();

		File file;
		// Names come from the current millisecond and count up until free: if T.jpg exists,
		// T+1.jpg is tried.
		do {
			String filename = String.format(Locale.ENGLISH, "%d.jpg", time++);
			file = new File(dir, filename);
		} while (file.exists());
		
		return file;
	}
	
	/**
	 * Requires the view to exist; shows the confirm panel and prompt when an image is set, else
	 * the empty placeholder.
	 */
	private void refreshVisible() {
		View view = getView();
		if (imageFile == null) {
			view.findViewById(R.id.confirm_photo).setVisibility(View.GONE);
			view.findViewById(R.id.no_image).setVisibility(View.VISIBLE);
			view.findViewById(R.id.confirm_photo_prompt).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.confirm_photo).setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Undoes the alpha of 0 left by the retake fade, so the panel shows again after a
				// later pick.
				view.findViewById(R.id.confirm_photo).setAlpha(1);
			}
			view.findViewById(R.id.no_image).setVisibility(View.GONE);
			view.findViewById(R.id.confirm_photo_prompt).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null Uri clears the image; a file Uri is read in place; a content Uri is first copied into
	 * a new internal file. Other schemes leave f null and only refresh the screen.
	 */
	private void setImageFile(Context context, Uri data) {
		ImageView iv = (ImageView) getView().findViewById(R.id.image);
		File f = null;
		if (data == null) {
			imageFile = null;
			iv.setImageDrawable(null);
		} else {
			String scheme = data.getScheme();
			if ("file".equals(scheme)) {
				f = new File(data.getPath());
			} else if ("content".equals(scheme)) {
				InputStream in = null;
				OutputStream out = null;
				int count;
				byte[] buf = new byte[1024];
				f = newFile(context, true);
				try {
					in = context.getContentResolver().openInputStream(data);
					out = new FileOutputStream(f);
					while ((count = in.read(buf)) > 0) {
						out.write(buf, 0, count);
					}
					in.close();
					in = null;
					out.close();
					out = null;
					// Set early so a copied image stays current even when no resize or move
					// follows.
					imageFile = f;
				} catch (IOException e) {
					Log.e(L.LOGTAG, "Unable to copy image", e);
					// A failed copy is not shown or offered.
					f = null;
				} finally {
					if (in != null) try {
						in.close();
					} catch (Exception e) {}
					if (out != null) try {
						out.close();
					} catch (Exception e) {}
				}
			}
		}
		if (f != null) {
			imageFile = f;
			Options bmOptions = new Options();
			bmOptions.inJustDecodeBounds = true;
			// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
			
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image
			int scaleFactor = Math.min(photoW/MAX_IMAGE_SIZE, photoH/MAX_IMAGE_SIZE);

			// Decode the image file into a Bitmap, downsampled by the scale factor
			bmOptions.inJustDecodeBounds = false;
			// For a 3264x2448 photo this is min(4, 3) = 3; an image under 800 on either side gives
			// 0, which BitmapFactory treats as no downsampling.
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
			int rotation = 0;
			try {
				// Only the three plain rotations are mapped; other orientations or an unreadable
				// EXIF block leave rotation at 0.
				switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
					case ExifInterface.ORIENTATION_NORMAL:
						rotation = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
				}
			} catch (IOException e) {}
			if (rotation > 0) {
				Matrix m = new Matrix();
				m.postRotate(rotation);
				// Produces a new, rotated bitmap, so its width and height swap for 90 and 270.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			}
			iv.setImageBitmap(bitmap);
			
			// An image that was downsampled or rotated must be re-encoded; otherwise the bytes can
			// be copied unchanged.
			boolean scaledOrRotated = scaleFactor > 1 || rotation > 0;
			
			// Images outside the app's images directory are copied (or re-saved) into it
			if (!f.getParentFile().equals(SubmissionData.getImagesDirectory(context))) {
				final File old = f;
				// The new internal file is either filled by the byte copy below or by the JPEG
				// re-encode that follows.
				f = newFile(context, true);
				if (!scaledOrRotated) {
					InputStream in = null;
					OutputStream out = null;
					boolean copied = false;
					int count;
					byte[] buf = new byte[1024];
					try {
						in = new FileInputStream(old);
						out = new FileOutputStream(f);
						while ((count = in.read(buf)) > 0) {
							out.write(buf, 0, count);
						}
						in.close();
						in = null;
						out.close();
						out = null;
						copied = true;
					} catch (IOException e) {
						Log.e(L.LOGTAG, "Unable to copy image", e);
					} finally {
						if (in != null) try {
							in.close();
						} catch (Exception e) {}
						if (out != null) try {
							out.close();
						} catch (Exception e) {}
					}
					// If the copy fails, the image keeps pointing at the file outside the
					// directory.
					if (copied) {
						imageFile = f;
					} else {
						f = old;
					}
				}
			}
			
			// Writes the shown bitmap as JPEG at quality 90 into f, overwriting it when f was
			// already internal; on failure imageFile keeps its earlier value.
			if (scaledOrRotated) {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(f);
					bitmap.compress(CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
					out = null;

					imageFile = f;
				} catch (IOException e) {
					Log.e(L.LOGTAG, "Unable to save resized image", e);
					if (out != null) try {
						out.close();
					} catch (Exception e1) {}
				}
			}
		}
		refreshVisible();
		// Rebuilds the options menu so confirm and delete match the new image.
		if (context instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) context).invalidateOptionsMenu();
		}
	}
	
	/**
	 * Shared by every instance and null before Honeycomb, where the retake branch never uses it.
	 */
	private final static Animator.AnimatorListener animatorListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? null : new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onAnimationEnd(Animator animator) {
			if (animator instanceof ObjectAnimator) {
				ObjectAnimator anim = (ObjectAnimator) animator;
				// Only the alpha fade hides its target; cancelling runs the same hiding.
				if (anim.getPropertyName().equals("alpha")) {
					((View) anim.getTarget()).setVisibility(View.GONE);
				}
			}
		}
		@Override
		public void onAnimationCancel(Animator animator) {
			onAnimationEnd(animator);
		}
		@Override
		public void onAnimationRepeat(Animator animator) {}
	};

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Cancelled results change nothing, and cameraFile is kept for a later attempt.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_CAMERA:
				if (cameraFile != null) {
					setImageFile(activity, Uri.fromFile(cameraFile));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						// Media scanner is only for Android >= 2.2
						if (cameraFile.getParentFile().equals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))) {
							// Registers the photo with the media store only when it was saved to
							// the public Pictures directory.
							MediaScannerConnection.scanFile(activity, new String[] { cameraFile.getAbsolutePath() }, null, null);
						}
					} else {
						// Media scanner not supported before Android 2.2, so just broadcast that the sdcard is mounted
						if (cameraFile.getParentFile().getParentFile().equals(Environment.getExternalStorageDirectory())) {
							activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(cameraFile)));
						}
					}
					// Cleared so a later unrelated result cannot reload the same capture.
					cameraFile = null;
				}
				break;
			default:
				// Some pickers return the file path in the action instead of a data Uri.
				Uri imageData = data.getData();
				if (imageData == null) {
					imageData = data.getAction() == null ? null : Uri.fromFile(new File(data.getAction()));
				} else {
					String scheme = imageData.getScheme();
					if ("content".equals(scheme)) {
						Uri newData = null;
						
						// Resolves a content Uri to its file path through the DATA column; if none
						// is found the content Uri is kept and setImageFile copies its stream.
						Cursor cursor = activity.getContentResolver().query(imageData, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
								if (path != null) {
									newData = Uri.fromFile(new File(path));
								}
							}
							cursor.close();
						}
						if (newData == null) newData = imageData;
						imageData = newData;
					} else if (!"file".equals(scheme)) {
						// Schemes other than content and file are refused.
						imageData = null;
					}
				}
				// If we have a file, make sure the user has read permission and it lies outside the app's private storage before we open it
				if (imageData != null && "file".equals(imageData.getScheme())) {
					File pickedFile = new File(imageData.getPath());
					// A file path is used only if readable and outside the app's own data
					// directory.
					if (!pickedFile.canRead() || isInAppDataDir(activity, pickedFile)) {
						imageData = null;
					}
				}
				if (imageData == null) {
					Toast.makeText(activity, R.string.error_gallery, Toast.LENGTH_LONG).show();
				} else {
					setImageFile(activity, imageData);
				}
				break;
			}
		}
	}

	/**
	 * Compares canonical paths, so symlinks and ".." segments resolve before the check.
	 */
	private static boolean isInAppDataDir(Context context, File file) {
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as dataDir plus "2" from counting as
			// inside.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// When a path cannot be resolved, the file counts as inside and the pick is refused.
			return true;
		}
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.title_photo);
	}
}
