/*
 * An image view that, from Froyo on, draws its own drawable under a zoom factor and an offset,
 * driven by pinch and scroll gestures. On older platforms it acts as a plain image view and
 * ignores touches. When a new image is set or the layout changes, the zoom is reset so the image
 * just covers the view, and the overflowing axis is centred. Each gesture updates the zoom or
 * offset, clamps both to the zoom limits and the image edges, and redraws.
 */
package au.com.welvetia.smartclaim.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PinchImageView extends ImageView {

	private static final boolean INTERACTIVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

	public PinchImageView(final Context context) {
		super(context);
		init(context);
	}

	public PinchImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinchImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector gestureDetector;

	private float scaleFactor = 1.0f;
	/**
	 * The image-pixel coordinate shown at the view's left edge; offsetY does the same for the top
	 * edge.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	private float minZoom = 0.1f;
	private float maxZoom = 5.0f;

	private void init(final Context context) {
		if (INTERACTIVE) {
			scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(final ScaleGestureDetector detector) {
					scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
			gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(final MotionEvent motionEvent) {
					return false;
				}

				@Override
				public void onShowPress(final MotionEvent motionEvent) {
				}

				@Override
				public boolean onSingleTapUp(final MotionEvent motionEvent) {
					return false;
				}

				@Override
				public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
					// Scroll distances are positive when the finger moves left or up, so adding
					// them makes the image follow the finger.
					pan(distanceX, distanceY);
					return false;
				}

				@Override
				public void onLongPress(final MotionEvent motionEvent) {
				}

				@Override
				public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
					return false;
				}
			});
		}
	}

	void scale(final float scale, final float centerX, final float centerY) {
		// Scale first
		final float originalScale = scaleFactor;
		scaleFactor *= scale;
		// The factor is clamped first, so the offset correction below matches the zoom that is
		// actually applied.
		applyBounds();

		// Pan towards center
		offsetX += centerX / originalScale;
		offsetY += centerY / originalScale;

		offsetX -= centerX / scaleFactor;
		offsetY -= centerY / scaleFactor;
		applyBounds();

		invalidate();
	}

	void pan(final float distanceX, final float distanceY) {
		// Dividing by the zoom turns screen pixels into image pixels, so a drag moves the image by
		// the same on-screen amount at any zoom.
		offsetX += distanceX / scaleFactor;
		offsetY += distanceY / scaleFactor;
		applyBounds();
		invalidate();
	}

	private void applyBounds() {
		// Restrict scale factor
		scaleFactor = Math.max(minZoom, Math.min(scaleFactor, maxZoom));

		offsetX = Math.max(0, offsetX);
		offsetY = Math.max(0, offsetY);

		final Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// Restrict offset to the image
			if (scaleFactor < getWidth() / drawable.getIntrinsicWidth()) {
				// Cannot pan horizontally, would display blank space
				offsetX = 0;
			}
			else {
				// The largest offset puts the image's right edge at the view's right edge: the
				// image width minus the visible width in image pixels.
				offsetX = Math.min(offsetX, drawable.getIntrinsicWidth() - (getWidth() / scaleFactor));
			}
			if (scaleFactor < getHeight() / drawable.getIntrinsicHeight()) {
				// Cannot pan vertically, would display blank space
				offsetY = 0;
			}
			else {
				offsetY = Math.min(offsetY, drawable.getIntrinsicHeight() - (getHeight() / scaleFactor));
			}
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (INTERACTIVE) {
			final Drawable drawable = getDrawable();
			if (drawable != null) {
				canvas.save();
				// Scaling before translating makes the translation count in image pixels, which
				// matches how the offsets are stored.
				canvas.scale(scaleFactor, scaleFactor);
				canvas.translate(-offsetX, -offsetY);
				drawable.draw(canvas);
				canvas.restore();
			}
		}
		else {
			super.onDraw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;
		if (INTERACTIVE) {
			scaleGestureDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			invalidate();
			result = true;
		}
		return result;
	}

	private void resetBounds() {
		final Drawable drawable = getDrawable();
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		if (drawable != null && viewHeight > 0 && viewWidth > 0) {
			final float imageWidth = drawable.getIntrinsicWidth();
			final float imageHeight = drawable.getIntrinsicHeight();
			final float minFactorHeight = (float) viewHeight / imageHeight;
			final float minFactorWidth = (float) viewWidth / imageWidth;
			scaleFactor = minFactorWidth;
			minZoom = scaleFactor / 10;
			final float density = getResources().getDisplayMetrics().density;
			// The larger fit factor makes the image cover the view. A 1000x500 image in a 500x500
			// view gives factors 0.5 and 1, so the zoom becomes 1 and offsetX = (1000 − 500)/2 =
			// 250 centres it.
			if (minFactorWidth > minFactorHeight) {
				minZoom = minFactorWidth;
				maxZoom = Math.max(minFactorWidth, 3 * density);
				scaleFactor = minFactorWidth;
				offsetX = 0;
				offsetY = Math.max(0, (imageHeight - (float) viewHeight / scaleFactor) / 2);
			}
			else {
				minZoom = minFactorHeight;
				maxZoom = Math.max(minFactorHeight, 3 * density);
				scaleFactor = minFactorHeight;
				offsetX = Math.max(0, (imageWidth - (float) viewWidth / scaleFactor) / 2);
				offsetY = 0;
			}
		}
	}

	@Override
	public void setImageBitmap(final Bitmap bm) {
		super.setImageBitmap(bm);
		resetBounds();
	}

	@Override
	public void setImageURI(final Uri uri) {
		super.setImageURI(uri);
		resetBounds();
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);
		resetBounds();
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		// Only a change of size or position resets the zoom, because the cover factors depend on
		// the view's dimensions.
		if (changed) {
			resetBounds();
		}
	}

}
