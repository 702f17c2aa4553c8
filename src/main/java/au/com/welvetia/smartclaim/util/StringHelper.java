package au.com.welvetia.smartclaim.util;

import android.text.TextUtils;

import java.util.List;

public final class StringHelper {

	private StringHelper() {}

	/**
	 * Gives the trimmed text, or null for null or blank text.
	 */
	public static String trimmed(final String value) {
		if (value == null) {
			return null;
		}
		final String trimmed = value.trim();
		return trimmed.length() > 0 ? trimmed : null;
	}

	/**
	 * Joins the values with the separator, or gives empty when there are none.
	 */
	public static String join(final String separator, final List<String> values, final String empty) {
		return values == null || values.isEmpty() ? empty : TextUtils.join(separator, values);
	}

}
