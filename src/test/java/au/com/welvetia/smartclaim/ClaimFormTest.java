/*
 * Works the claim form as a user would. It covers member details that fold into one line once
 * complete, the limit of seven claims, and renumbering after a delete. It also covers the paid
 * switch refusing an incomplete claim and the accident and bank switches showing their sections.
 * Further tests cover photo rows opening the picker and the order of the checks on submit, which
 * ends at the confirm dialog. Values are often set directly on SubmissionData to skip typing, and
 * are then read back from views, toasts or dialogs.
 */
package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.welvetia.smartclaim.fragments.ImagePickerFragment;
import au.com.welvetia.smartclaim.interfaces.Checkable;
import au.com.welvetia.smartclaim.model.ClaimItem;
import au.com.welvetia.smartclaim.model.SubmissionData;
import au.com.welvetia.smartclaim.views.PhotoItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ClaimFormTest extends AppTestBase {

	@Test
	public void memberDetailsAreKeptAndCondensedOnceComplete() {
		start();
		assertEquals(Boolean.TRUE, view(R.id.membership).getTag());
		// Tapping a label moves the focus to its field.
		click(R.id.lbl_surname);
		assertTrue(view(R.id.surname).isFocused());
		// The spaces around Ann are trimmed before the name is stored.
		type(R.id.first_name, " Ann ");
		type(R.id.surname, "Smith");
		type(R.id.member_number, "42");
		type(R.id.member_email, "ann@example.com");
		assertEquals("Ann", data().membershipData.getFirstName());
		assertEquals("ann@example.com", data().membershipData.getMemberEmail());

		// After a restart the complete details show as one full name, and the first-name field is
		// gone until the membership view is tapped.
		restart();
		assertEquals("Ann Smith", text(view(R.id.membership), R.id.full_name));
		assertNull(view(R.id.first_name));
		click(R.id.membership);
		assertEquals("Ann", text(view(R.id.membership), R.id.first_name));
	}

	@Test
	public void claimsAreAddedUpToSevenAndDeletedWithRenumbering() {
		start();
		// The form starts with one claim, so seven taps add six claims. The seventh tap is refused
		// with the too-many toast, which leaves seven rows.
		for (int i = 0; i < 7; i++) {
			click(R.id.add_claim);
		}
		ViewGroup claims = view(R.id.claim_items);
		assertEquals(7, claims.getChildCount());
		assertEquals(string(R.string.error_too_many), toast());

		ClaimItem second = data().getClaimItems().get(1);
		// Deleting asks first. The positive button confirms, and settle lets the removal animation
		// finish.
		claim(1).findViewById(R.id.delete_claim).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(6, claims.getChildCount());
		assertFalse(data().getClaimItems().contains(second));
		// The rows after the deleted one are renumbered, and each row's tag still points to the
		// claim at its index.
		for (int i = 0; i < 6; i++) {
			assertEquals("Claim " + (i + 1), text(claim(i), R.id.claim_header));
			assertSame(data().getClaimItems().get(i), claim(i).getTag(R.id.tag_claim_item));
		}
	}

	@Test
	public void paidIsRefusedForAnIncompleteClaim() {
		start();
		Checkable paid = (Checkable) claim(0).findViewById(R.id.paid);
		// Tapping the label toggles the paid switch, and for an empty claim the switch is refused
		// with a toast.
		claim(0).findViewById(R.id.lbl_paid).performClick();
		assertEquals(string(R.string.error_incomplete), toast());
		assertFalse(paid.isChecked());
		assertFalse(data().getClaimItems().get(0).isPaid());

		// Here a first name and a provider surname are enough for the claim to count as complete.
		data().getClaimItems().get(0).setFirstName("Ann");
		data().getClaimItems().get(0).setProviderSurname("Dr No");
		((View) paid).performClick();
		assertTrue(paid.isChecked());
		assertTrue(data().getClaimItems().get(0).isPaid());
	}

	@Test
	public void accidentAndBankSwitchesShowTheirSections() {
		start();
		assertEquals(View.GONE, view(R.id.accident_section).getVisibility());
		// The label toggles the accident switch, and settle lets the section's show animation
		// finish.
		click(R.id.lbl_accident_prompt);
		settle();
		assertTrue(data().optionalInformation.isAccident());
		assertEquals(View.VISIBLE, view(R.id.accident_section).getVisibility());

		type(R.id.account_name, "A Smith");
		// The BSB is stored exactly as typed, dash included.
		type(R.id.bsb, "123-456");
		type(R.id.account_number, "987654");
		assertEquals("A Smith", data().optionalInformation.getAccountName());
		assertEquals("123-456", data().optionalInformation.getBSB());
		assertEquals("987654", data().optionalInformation.getAccountNumber());
		assertTrue(data().optionalInformation.doesNeedBank());

		// Turning the bank switch off hides its section. The values typed before are not checked
		// afterwards.
		click(R.id.bank_prompt);
		settle();
		assertFalse(data().optionalInformation.doesNeedBank());
		assertEquals(View.GONE, view(R.id.bank_section).getVisibility());
	}

	@Test
	public void photosAreListedAndOpenThePicker() throws Exception {
		// The photos are written before start, so the form lists them when it is built. Each row
		// loads its picture in the background, and await waits for that.
		File first = jpeg(imagesDirectory(), "1.jpg", 100, 100);
		jpeg(imagesDirectory(), "2.jpg", 100, 100);
		start();
		ViewGroup photos = view(R.id.photo_items);
		assertEquals(2, photos.getChildCount());
		final PhotoItem item = (PhotoItem) photos.getChildAt(0);
		assertEquals("Photo 1", text(item, R.id.title));
		assertEquals("Photo 2", text(photos.getChildAt(1), R.id.title));
		await(() -> ((ImageView) item.findViewById(R.id.image)).getDrawable() != null);
		assertTrue(((ImageView) item.findViewById(R.id.image)).getDrawable() != null);

		item.findViewById(R.id.title).performClick();
		idle();
		assertTrue(shown() instanceof ImagePickerFragment);
		// The picker receives the photo's full path under the imageFile argument.
		assertEquals(first.getAbsolutePath(), shown().getArguments().getString("imageFile"));
		assertEquals("Photo", title());

		// Back returns to the form. add_photo then opens the picker with no image, so its no_image
		// view shows.
		activity.onBackPressed();
		idle();
		click(R.id.add_photo);
		assertTrue(shown() instanceof ImagePickerFragment);
		assertEquals(View.VISIBLE, view(R.id.no_image).getVisibility());
	}

	@Test
	public void submitChecksInOrderThenConfirms() throws Exception {
		start();
		SubmissionData data = data();
		click(R.id.submit);
		// An empty form fails the membership check first.
		assertEquals(string(R.string.validation_membership), toast());

		data.membershipData.setFirstName("Ann");
		data.membershipData.setSurname("Smith");
		data.membershipData.setMemberNumber("42");
		data.membershipData.setMemberEmail("ann@example.com");
		click(R.id.submit);
		// The one claim is empty, and an empty claim does not count, so the claims message shows.
		assertEquals(string(R.string.validation_claims), toast());

		click(R.id.add_claim);
		ClaimItem second = data.getClaimItems().get(1);
		second.setFirstName("Ann");
		click(R.id.submit);
		// A claim with only a first name fails under its 1-based number, 2 here. The blank first
		// claim is not named.
		assertEquals(string(R.string.validation_claim, 2), toast());

		second.setProviderSurname("Dr No");
		click(R.id.submit);
		// A complete claim that is unpaid fails next, again by its number.
		assertEquals(string(R.string.validation_unpaid, 2), toast());

		second.setPaid(true);
		data.optionalInformation.setIsAccident(true);
		click(R.id.submit);
		// Each fix exposes the next check in turn: accident, then bank details, then images.
		assertEquals(string(R.string.validation_accident), toast());

		data.optionalInformation.setIsAccident(false);
		click(R.id.submit);
		// A fresh form asks for bank details, so this check fails until setNeedBank(false) is
		// called.
		assertEquals(string(R.string.validation_bank), toast());

		data.optionalInformation.setNeedBank(false);
		click(R.id.submit);
		assertEquals(string(R.string.validation_images), toast());

		data.addImage(jpeg(imagesDirectory(), "1.jpg", 10, 10));
		click(R.id.submit);
		// Once every check passes, submit opens the confirm dialog instead of showing a toast.
		assertEquals(string(R.string.confirm_title),
				org.robolectric.Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}
}
