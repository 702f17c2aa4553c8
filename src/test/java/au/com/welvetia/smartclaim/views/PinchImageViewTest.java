/*
 * Checks PinchImageView's zoom and pan limits by reading its private float fields scaleFactor,
 * maxZoom, offsetX and offsetY through reflection after calls to scale and after synthetic drags.
 * A 400 by 400 photo is opened from the form.
 */
package au.com.welvetia.smartclaim.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import au.com.welvetia.smartclaim.AppTestBase;
import au.com.welvetia.smartclaim.R;

import org.junit.Test;

import java.lang.reflect.Field;

public class PinchImageViewTest extends AppTestBase {

	private static float field(PinchImageView view, String name) throws Exception {
		Field field = PinchImageView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getFloat(view);
	}

	/**
	 * Sends a down event, four evenly spaced moves 20 ms apart, and an up event at 100 ms.
	 */
	private static void drag(PinchImageView view, float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 4; step++) {
			float x = fromX + (toX - fromX) * step / 4, y = fromY + (toY - fromY) * step / 4;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void pinchAndDragZoomAndPanWithinTheImage() throws Exception {
		jpeg(imagesDirectory(), "1.jpg", 400, 400);
		start();
		((ViewGroup) view(R.id.photo_items)).getChildAt(0).performClick();
		idle();
		PinchImageView image = view(R.id.image);
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
		float fitted = field(image, "scaleFactor");
		// The fitted scale is the larger view side over 400; for example an 800 by 600 view gives
		// 2.
		assertEquals(Math.max(image.getWidth(), image.getHeight()) / 400f, fitted, 0.001f);

		image.scale(2f, 0, 0);
		assertEquals(2 * fitted, field(image, "scaleFactor"), 0.001f);
		// An oversized factor stops at maxZoom, and a tiny one stops at the fitted scale.
		image.scale(100f, 0, 0);
		float max = field(image, "maxZoom");
		assertEquals(max, field(image, "scaleFactor"), 0.001f);
		image.scale(0.001f, 0, 0);
		assertEquals(fitted, field(image, "scaleFactor"), 0.001f);

		image.scale(2f, 0, 0);
		// Moving the finger left and up pans the image, so both offsets grow above zero.
		drag(image, 200, 200, 100, 150);
		assertTrue(field(image, "offsetX") > 0);
		assertTrue(field(image, "offsetY") > 0);
		float scale = field(image, "scaleFactor");
		drag(image, 300, 300, 0, 0);
		drag(image, 300, 300, 0, 0);
		// Offsets stop at the image size minus the visible extent in image pixels; for example a
		// width of 800 at scale 4 shows 200, so offsetX stops at 200.
		assertEquals(400 - image.getWidth() / scale, field(image, "offsetX"), 0.001f);
		assertEquals(400 - image.getHeight() / scale, field(image, "offsetY"), 0.001f);
		drag(image, 0, 0, 300, 300);
		drag(image, 0, 0, 300, 300);
		// Dragging the other way stops both offsets at zero.
		assertEquals(0f, field(image, "offsetX"), 0f);
		assertEquals(0f, field(image, "offsetY"), 0f);
	}
}
