/*
 * Opens the contact and help screens from the activity's options menu and checks that each is
 * shown with its action-bar title. It then checks that Back returns to the claim form titled
 * "Claim". open starts the activity itself, so every test begins on a fresh form before calling
 * back.
 */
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

	private void open(int item, Class<?> screen, String title) {
		start();
		shadowOf(activity).clickMenuItem(item);
		idle();
		assertTrue(screen.isInstance(shown()));
		assertEquals(title, title());
	}

	private void back() {
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof ClaimFragment);
		assertEquals("Claim", title());
	}

	@Test
	public void contactOpensFromTheMenuAndBackReturns() {
		open(R.id.action_contact, ContactFragment.class, "Contact");
		TextView contact = (TextView) ((ViewGroup) shown().getView()).getChildAt(0);
		// The contact text must carry two links.
		assertEquals(2, contact.getUrls().length);
		back();
	}

	@Test
	public void helpOpensFromTheMenuAndBackReturns() {
		open(R.id.action_help, HelpFragment.class, "Help");
		back();
	}
}
