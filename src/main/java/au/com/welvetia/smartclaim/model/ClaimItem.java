/*
 * Holds one claim line: a first name, a provider surname and a paid flag. Each setter marks the
 * item modified; SubmissionData.save writes only modified items, and ValidationError checks only
 * modified items.
 */
package au.com.welvetia.smartclaim.model;

import au.com.welvetia.smartclaim.util.StringHelper;

public final class ClaimItem {
	@SuppressWarnings("unused")
	private String FirstName;

	@SuppressWarnings("unused")
	private String ProviderSurname;

	@SuppressWarnings("unused")
	private boolean Paid;

	/**
	 * Saved items were all modified, so Modified comes back true when Gson reloads them.
	 */
	private boolean Modified;

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = StringHelper.trimmed(firstName);
		Modified = true;
	}

	public String getProviderSurname() {
		return ProviderSurname;
	}

	public void setProviderSurname(String providerSurname) {
		ProviderSurname = StringHelper.trimmed(providerSurname);
		Modified = true;
	}

	public boolean isPaid() {
		return Paid;
	}

	public void setPaid(boolean paid) {
		Paid = paid;
		Modified = true;
	}

	public boolean isModified() {
		return Modified;
	}

	/**
	 * Paid does not count toward completeness; validation checks it separately.
	 */
	public boolean isIncomplete() {
		return FirstName == null || ProviderSurname == null;
	}
}
