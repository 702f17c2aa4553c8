/*
 * Holds the member's number, first name, surname and email, each stored through
 * StringHelper.trimmed. Gson writes the capitalised field names as JSON keys when SubmissionData
 * saves or submits the data.
 */
package au.com.welvetia.smartclaim.model;

import au.com.welvetia.smartclaim.util.StringHelper;

import java.util.Locale;

@SuppressWarnings("unused")
public final class MembershipData {
	private String MemberNumber;
	private String Surname;
	private String MemberEmail;
	private String FirstName;

	public String getMemberNumber() {
		return MemberNumber;
	}

	public void setMemberNumber(String memberNumber) {
		MemberNumber = StringHelper.trimmed(memberNumber);
	}

	public String getSurname() {
		return Surname;
	}

	public void setSurname(String surname) {
		Surname = StringHelper.trimmed(surname);
	}

	public String getMemberEmail() {
		return MemberEmail;
	}

	public void setMemberEmail(String memberEmail) {
		MemberEmail = StringHelper.trimmed(memberEmail);
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = StringHelper.trimmed(firstName);
	}

	/**
	 * Joins the two names with a space when both are set, or returns whichever one is set, or null
	 * when neither is. For example, first name "Ann" with a null surname gives "Ann".
	 */
	public String getFullName() {
		if (FirstName != null) {
			return Surname != null ? String.format(Locale.ENGLISH, "%s %s", FirstName, Surname) : FirstName;
		}
		return Surname;
	}

	public boolean hasAnyData() {
		return FirstName != null || Surname != null || MemberNumber != null || MemberEmail != null;
	}

	/**
	 * Validation requires all four fields, while hasAnyData needs only one of them.
	 */
	public boolean hasCompleteData() {
		return FirstName != null && Surname != null && MemberNumber != null && MemberEmail != null;
	}
}
