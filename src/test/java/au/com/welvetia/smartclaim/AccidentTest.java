/*
 * Checks the accident section of the claim form through its dialogs. The date picker starts on
 * today and stores a chosen date with 1-based months. The type list marks the saved type when it
 * is opened again. Submit refuses an accident that lacks either its date or its type. Each test
 * first turns the accident switch on and then reads the saved values from the form's
 * OptionalInformation.
 */
package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.ListView;

import au.com.welvetia.smartclaim.model.ClaimItem;
import au.com.welvetia.smartclaim.model.OptionalInformation;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class AccidentTest extends AppTestBase {

	private OptionalInformation info;

	private void startWithAccident() {
		start();
		click(R.id.accident_prompt);
		settle();
		// info is the object the form writes into, so later asserts see each change without
		// fetching it again.
		info = data().optionalInformation;
	}

	private DatePicker openDate() {
		click(R.id.accident_date);
		return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
	}

	private ListView openType() {
		click(R.id.lbl_accident_type);
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	@Test
	public void theDateIsSetFromThePicker() {
		startWithAccident();
		DatePicker picker = openDate();
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), picker.getYear());
		assertEquals(today.get(Calendar.MONTH), picker.getMonth());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());

		// updateDate takes a 0-based month, so MARCH is stored as 3 and shown day first as
		// 5/3/2012.
		picker.updateDate(2012, Calendar.MARCH, 5);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("5/3/2012", text(view(R.id.accident_section), R.id.accident_date));
		assertEquals(5, info.getAccidentDay());
		assertEquals(3, info.getAccidentMonth());
		assertEquals(2012, info.getAccidentYear());

		picker = openDate();
		assertEquals(2012, picker.getYear());
		assertEquals(Calendar.MARCH, picker.getMonth());
		assertEquals(5, picker.getDayOfMonth());
	}

	@Test
	public void theTypeIsChosenAndMarkedAgain() {
		startWithAccident();
		ListView types = openType();
		assertEquals(ListView.INVALID_POSITION, types.getCheckedItemPosition());
		// Position 1 of the accident_types array is expected to hold Sport.
		types.performItemClick(null, 1, 1);
		idle();
		assertEquals("Sport", text(view(R.id.accident_section), R.id.accident_type));
		assertEquals("Sport", info.getAccidentType());

		// Opening the list again marks the saved type at its position.
		assertEquals(1, openType().getCheckedItemPosition());
	}

	@Test
	public void anAccidentWithoutDateOrTypeIsRefused() {
		startWithAccident();
		data().membershipData.setFirstName("Ann");
		data().membershipData.setSurname("Smith");
		data().membershipData.setMemberNumber("42");
		data().membershipData.setMemberEmail("ann@example.com");
		ClaimItem item = data().getClaimItems().get(0);
		item.setFirstName("Ann");
		item.setProviderSurname("Dr No");
		item.setPaid(true);
		// Everything that is checked before the accident is filled, so the accident message is the
		// one shown. The test sets a type with no date, then a date with no type.
		info.setAccidentType("Work");
		click(R.id.submit);
		assertEquals(string(R.string.validation_accident), toast());

		info.setAccidentType(null);
		info.setAccidentDate(2012, 3, 5);
		click(R.id.submit);
		assertEquals(string(R.string.validation_accident), toast());
	}
}
