/*
 * Runs the whole app under Robolectric and checks three things. It checks the starting screen, and
 * that the form survives the activity being paused and rebuilt. It also checks that data left by
 * an older app, in preferences and in an external cache folder, is moved into the current form,
 * name lists and images folder. Each test begins with start from AppTestBase, so the first screen
 * is the claim form.
 */
package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welvetia.smartclaim.fragments.ClaimFragment;
import au.com.welvetia.smartclaim.fragments.PreviousValueFragment;
import au.com.welvetia.smartclaim.interfaces.Checkable;
import au.com.welvetia.smartclaim.model.ClaimItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

public class AppTest extends AppTestBase {

	@Test
	public void startsOnTheClaimFormWithOneEmptyClaim() {
		start();
		assertTrue(shown() instanceof ClaimFragment);
		assertEquals("Claim", title());
		assertEquals(1, ((ViewGroup) view(R.id.claim_items)).getChildCount());
		assertEquals("Claim 1", text(claim(0), R.id.claim_header));
		// A new form has exactly one claim, and its first name is empty.
		assertEquals("", text(claim(0), R.id.claim_first_name));
		// The switch's texts come from its styleable: off first, then on.
		ViewGroup accident = view(R.id.accident_prompt);
		assertEquals("No", ((TextView) accident.getChildAt(0)).getText().toString());
		assertEquals("Yes", ((TextView) accident.getChildAt(1)).getText().toString());
	}

	@Test
	public void keepsTheFormAcrossARestart() {
		start();
		type(R.id.first_name, "Ann");
		click(R.id.accident_prompt);
		// The last field typed still has the focus when the app is left.
		EditText bsb = view(R.id.bsb);
		bsb.requestFocus();
		// The text is set without leaving the field. The test checks that it still reaches the
		// saved data, because FastTrackActivity.onPause clears the focus before it saves.
		bsb.setText("123456");

		restart();
		assertEquals("Ann", text(activity.getWindow().getDecorView(), R.id.first_name));
		assertTrue(((Checkable) view(R.id.accident_prompt)).isChecked());
		assertEquals("123456", text(activity.getWindow().getDecorView(), R.id.bsb));
		assertEquals("123456", data().optionalInformation.getBSB());
	}

	@Test
	public void movesTheOldAppsDataIn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Storage is reported as mounted first so that the external folder can be written and
		// found.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File oldCache = new File(Environment.getExternalStorageDirectory(), "Android/data/au.com.adapptor.fasttrack/cache");
		oldCache.mkdirs();
		new File(oldCache, ".nomedia").createNewFile();
		jpeg(oldCache, "receipt.jpg", 8, 8);
		// The old preferences keep each list as a size key plus numbered keys, and each claim as
		// claimArrayN keys with string flags such as "1" for modified and paid.
		SharedPreferences.Editor old = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
				.putString("membershipDataFirstName", "Ann").putString("membershipDataSurname", "Smith")
				.putString("membershipDataMemberNumber", "42").putString("membershipDataMemberEmail", "ann@example.com")
				.putInt("otherNameArraySize", 1).putString("otherNameArray0", "Bob")
				.putInt("providerNameArraySize", 1).putString("providerNameArray0", "Dr Who");
		old.putString("claimArray0Modified", "1").putString("claimArray0FirstName", "Cat")
				.putString("claimArray0ProviderSurname", "Dr No").putString("claimArray0Paid", "1");
		// A slot flagged modified that holds only placeholders is dropped.
		old.putString("claimArray1Modified", "1").putString("claimArray1FirstName", "None Selected").commit();

		// Starting the app does the move. The asserts check the member name, the one claim that
		// was kept, and the remembered names, where the old list entries come before the names
		// taken from the moved claim.
		start();
		assertEquals("Ann Smith", data().membershipData.getFullName());
		assertEquals(1, data().getClaimItems().size());
		ClaimItem item = data().getClaimItems().get(0);
		assertEquals("Cat", item.getFirstName());
		assertEquals("Dr No", item.getProviderSurname());
		assertTrue(item.isPaid());
		assertEquals(Arrays.asList("Bob", "Cat"), PreviousValueFragment.listValues(context, "Family Member"));
		assertEquals(Arrays.asList("Dr Who", "Dr No"), PreviousValueFragment.listValues(context, "Provider"));
		// The receipt is listed from the current images folder, and the .nomedia file is not
		// listed as an image.
		assertEquals(Arrays.asList(new File(imagesDirectory(), "receipt.jpg")), data().getImages(null));
		assertEquals("Cat", text(claim(0), R.id.claim_first_name));
		// After the move neither the old cache folder nor any old preference is left.
		assertFalse(oldCache.exists());
		assertTrue(context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
