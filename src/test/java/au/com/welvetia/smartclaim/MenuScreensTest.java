package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import au.com.welvetia.smartclaim.fragments.ClaimFragment;
import au.com.welvetia.smartclaim.fragments.ContactFragment;
import au.com.welvetia.smartclaim.fragments.HelpFragment;

import org.junit.Test;

public class MenuScreensTest extends AppTestBase {

	private void back() {
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof ClaimFragment);
		assertEquals("Claim", title());
	}

	@Test
	public void contactOpensFromTheMenuAndBackReturns() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_contact);
		idle();
		assertTrue(shown() instanceof ContactFragment);
		assertEquals("Contact", title());
		TextView contact = (TextView) ((ViewGroup) shown().getView()).getChildAt(0);
		assertEquals(2, contact.getUrls().length);
		back();
	}

	@Test
	public void helpOpensFromTheMenuAndBackReturns() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_help);
		idle();
		assertTrue(shown() instanceof HelpFragment);
		assertEquals("Help", title());
		back();
	}
}
