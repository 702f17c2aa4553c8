/*
 * Exercises the lists of remembered values that the claim form opens for covered family members,
 * for a claim's patient and for a claim's provider. Helpers find the list fragment by its tag,
 * read the rows between its header and footer views, click a row by its name, and add names
 * through the text field using either the add button or the keyboard's done action. Values are
 * also seeded and read directly through PreviousValueFragment's static addValue and listValues,
 * under the keys "Family Member" and "Provider".
 */
package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.welvetia.smartclaim.fragments.PreviousValueFragment;
import au.com.welvetia.smartclaim.interfaces.Checkable;
import au.com.welvetia.smartclaim.model.ClaimItem;
import au.com.welvetia.smartclaim.model.SubmissionData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreviousValueTest extends AppTestBase {

	/**
	 * The application context lets data be saved and values seeded before the activity starts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private PreviousValueFragment list() {
		// Null while no list is open; tests use this to check that a list has closed.
		return (PreviousValueFragment) activity.getSupportFragmentManager().findFragmentByTag("PreviousValueFragment");
	}

	private ListView listView() {
		return (ListView) list().getView().findViewById(android.R.id.list);
	}

	/** The names the open list shows, in order. */
	private List<String> rows() {
		ListView list = listView();
		List<String> rows = new ArrayList<String>();
		// Only positions from the header count up to the count minus the footers are data rows.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add((String) list.getItemAtPosition(i));
		}
		return rows;
	}

	private void choose(String name) {
		ListView list = listView();
		int position = list.getHeaderViewsCount() + rows().indexOf(name);
		list.performItemClick(null, position, position);
		idle();
	}

	private void enter(String name) {
		((EditText) list().getView().findViewById(R.id.new_value)).setText(name);
		press(R.id.add);
	}

	/** Types the name and presses the keyboard's action. */
	private void submit(String name) {
		EditText newValue = (EditText) list().getView().findViewById(R.id.new_value);
		newValue.setText(name);
		newValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	private void press(int button) {
		list().getView().findViewById(button).performClick();
		idle();
	}

	@Test
	public void familyMembersAreAddedAndDeletedFromTheirClaims() {
		SubmissionData saved = new SubmissionData(context);
		// A paid claim saved for Bob, so that deleting Bob later must clear this claim's patient
		// and its paid flag.
		ClaimItem item = new ClaimItem();
		item.setFirstName("Bob");
		item.setProviderSurname("Dr No");
		item.setPaid(true);
		saved.addClaimItem(item);
		saved.save(context);
		start();
		click(R.id.other_covered);

		// Surrounding spaces are trimmed, a repeated name and a blank entry are ignored, and one
		// row is left.
		enter("  Cat ");
		enter("Cat");
		enter(" ");
		assertEquals(Arrays.asList("Cat"), rows());
		enter("Dan");
		press(R.id.done);
		// Done closes the list and writes the names, joined by ", ", into the form.
		assertEquals("Cat, Dan", text(view(R.id.membership), R.id.other_covered));
		// The keyboard's action adds the name and closes the list.
		click(R.id.other_covered);
		submit("Eve");
		assertNull(list());
		assertEquals("Cat, Dan, Eve", text(view(R.id.membership), R.id.other_covered));

		// Bob is seeded directly so he appears in the reopened list.
		PreviousValueFragment.addValue(context, "Family Member", "Bob");
		click(R.id.other_covered);
		ListView list = listView();
		ListAdapter adapter = list.getAdapter();
		int bob = list.getHeaderViewsCount() + rows().indexOf("Bob");
		// The delete button sits inside the row view, so the row is built through the adapter to
		// reach it.
		adapter.getView(bob, null, list).findViewById(R.id.delete_value).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Cat", "Dan", "Eve"), rows());
		// The name goes from both the open list and the stored values.
		assertEquals(Arrays.asList("Cat", "Dan", "Eve"), PreviousValueFragment.listValues(context, "Family Member"));
		item = data().getClaimItems().get(0);
		assertNull(item.getFirstName());
		assertFalse(item.isPaid());
		assertEquals("", text(claim(0), R.id.claim_first_name));
		assertFalse(((Checkable) claim(0).findViewById(R.id.paid)).isChecked());
	}

	@Test
	public void aClaimsPatientIsChosenWithTheMemberOnTop() {
		start();
		click(R.id.claim_first_name);
		// With no names known, the patient field shows an error toast and opens no list.
		assertEquals(string(R.string.error_nonames), toast());
		assertNull(list());

		PreviousValueFragment.addValue(context, "Family Member", "Bob");
		// The member's typed first name heads the patient list, ahead of the remembered Bob.
		type(R.id.first_name, "Ann");
		claim(0).findViewById(R.id.claim_first_name).performClick();
		idle();
		// The patient list has no field for new names; a patient can only be chosen.
		assertNull(list().getView().findViewById(R.id.new_value));
		assertEquals(Arrays.asList("Ann", "Bob"), rows());
		choose("Bob");
		assertEquals("Bob", text(claim(0), R.id.claim_first_name));
		assertEquals("Bob", data().getClaimItems().get(0).getFirstName());
	}

	@Test
	public void aClaimsProviderIsChosenOrTypedAndRemembered() {
		PreviousValueFragment.addValue(context, "Provider", "Dr A");
		PreviousValueFragment.addValue(context, "Provider", "Dr B");
		start();
		claim(0).findViewById(R.id.provider).performClick();
		idle();
		// Dr B, added last, is shown before Dr A.
		assertEquals(Arrays.asList("Dr B", "Dr A"), rows());
		choose("Dr A");
		assertEquals("Dr A", data().getClaimItems().get(0).getProviderSurname());

		claim(0).findViewById(R.id.lbl_provider).performClick();
		idle();
		// The trailing space is trimmed before the name is stored and shown.
		submit("Dr C ");
		assertNull(list());
		assertEquals("Dr C", text(claim(0), R.id.provider));
		assertEquals("Dr C", data().getClaimItems().get(0).getProviderSurname());
		assertEquals(Arrays.asList("Dr B", "Dr A", "Dr C"), PreviousValueFragment.listValues(context, "Provider"));
	}

	@Test
	public void rememberedNamesSurviveARestart() throws Exception {
		start();
		click(R.id.other_covered);
		enter("Cat");
		press(R.id.done);

		// The name must come back after a new process and a restart.
		newProcess();
		restart();
		assertEquals("Cat", text(view(R.id.membership), R.id.other_covered));
		click(R.id.other_covered);
		assertEquals(Arrays.asList("Cat"), rows());
	}
}
