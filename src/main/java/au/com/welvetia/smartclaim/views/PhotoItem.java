/*
 * A tile that shows a photo thumbnail and a title, both found by id among its children. The
 * setters do nothing when a child is missing. Setting the image file starts a background decode
 * sized to the thumbnail dimension. The result goes to the image child only if the tile has not
 * been collected. Clicks on the title child are passed on to the tile's own click listener, with
 * the tile as the source.
 */
package au.com.welvetia.smartclaim.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.welvetia.smartclaim.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoItem extends RelativeLayout {

	public PhotoItem(final Context context) {
		super(context);
	}

	public PhotoItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoItem(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	private File imageFile;

	public void setImageFile(final File imageFile) {
		this.imageFile = imageFile;
		// Each call starts a new task and earlier ones keep running, so the image shown comes from
		// whichever decode finishes last.
		new LoadThumbnail(this).execute(imageFile);
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setText(final CharSequence text) {
		final TextView textView = (TextView) findViewById(R.id.title);
		if (textView != null) {
			textView.setText(text);
		}
	}

	private OnClickListener onClickListener;

	@Override
	public void setOnClickListener(final OnClickListener l) {
		super.setOnClickListener(l);
		onClickListener = l;
		final View title = findViewById(R.id.title);
		if (title != null) {
			// The title consumes its own clicks, so it gets the shared static listener. That
			// listener looks at the title's direct parent and calls the stored listener with the
			// tile.
			title.setOnClickListener(buttonListener);
		}
	}

	private static OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			final ViewParent parent = view.getParent();
			if (parent instanceof PhotoItem) {
				final PhotoItem item = (PhotoItem) parent;
				if (item.onClickListener != null) {
					item.onClickListener.onClick(item);
				}
			}
		}
	};

	private static class LoadThumbnail extends AsyncTask<File, Void, Bitmap> {

		/**
		 * Held weakly so that a pending decode does not keep a discarded tile alive.
		 */
		private final WeakReference<PhotoItem> item;
		private final int thumbSize;

		public LoadThumbnail(final PhotoItem item) {
			this.item = new WeakReference<PhotoItem>(item);
			thumbSize = (int) item.getResources().getDimension(R.dimen.thumbnail);
		}

		@Override
		protected Bitmap doInBackground(final File... files) {
			final File imageFile = files[0];

			// Get the dimensions of the bitmap
			final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);

			// Determine how much to scale down the image
			final int scaleFactor = Math.min(bmOptions.outWidth / thumbSize, bmOptions.outHeight / thumbSize);

			// Decode the image file into a Bitmap sized for the thumbnail
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);
			final PhotoItem item = this.item.get();
			if (bitmap != null && item != null) {
				final ImageView imageView = (ImageView) item.findViewById(R.id.image);
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

	}

}
