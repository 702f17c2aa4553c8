/*
 * Describes the first problem that blocks a submission: a string resource for the message, plus
 * either a view id or, for a claim error, a position in the claim list.
 */
package au.com.welvetia.smartclaim.model;

import android.content.Context;

import au.com.welvetia.smartclaim.R;

public class ValidationError {
	/**
	 * When true, relevantView holds a claim list index rather than a view id.
	 */
	public final boolean isClaim;
	public final int errorMessage;
	public final int relevantView;

	private ValidationError(int errorMessage, int relevantView) {
		this(errorMessage, relevantView, false);
	}

	private ValidationError(int errorMessage, int relevantView, boolean isClaim) {
		this.errorMessage = errorMessage;
		this.relevantView = relevantView;
		this.isClaim = isClaim;
	}

	/**
	 * Checks in a fixed order and returns the first failure, or null when all pass: membership,
	 * then each modified claim (incomplete before unpaid), at least one modified claim, accident,
	 * bank, then at least one image. The index counts every item, so an unpaid third item gives
	 * relevantView 2.
	 */
	public static ValidationError validate(Context context, SubmissionData data) {
		if (!data.membershipData.hasCompleteData()) {
			return new ValidationError(R.string.validation_membership, R.id.membership_header);
		}
		int index = 0;
		boolean hasClaims = false;
		for (ClaimItem item : data.getClaimItems()) {
			if (item.isModified()) {
				hasClaims = true;
				if (item.isIncomplete()) {
					return new ValidationError(R.string.validation_claim, index, true);
				}
				if (!item.isPaid()) {
					return new ValidationError(R.string.validation_unpaid, index, true);
				}
			}
			index++;
		}
		if (!hasClaims) {
			return new ValidationError(R.string.validation_claims, R.id.claims_header);
		}
		if (data.optionalInformation.hasIncompleteAccident()) {
			return new ValidationError(R.string.validation_accident, R.id.accident_header);
		}
		if (data.optionalInformation.hasIncompleteBank()) {
			return new ValidationError(R.string.validation_bank, R.id.bank_header);
		}
		// getImages with a Context also deletes stray files from the images directory.
		if (data.getImages(context).size() == 0) {
			return new ValidationError(R.string.validation_images, R.id.images_header);
		}
		return null;
	}

	public boolean isClaimError() {
		return isClaim;
	}
}
