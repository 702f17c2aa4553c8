/*
 * Attaches one focus or click listener to several children of a parent view, found by id. Ids with
 * no matching view are skipped, and an empty id list does nothing.
 */
package au.com.welvetia.smartclaim.util;

import android.view.View;

public final class ViewHelper {

	private ViewHelper() {}

	public static void setFocusListener(final View parent, final View.OnFocusChangeListener listener, final int ...ids) {
		for (final int id : ids) {
			final View view = parent.findViewById(id);
			if (view != null) {
				view.setOnFocusChangeListener(listener);
			}
		}
	}
	
	public static void setClickListener(final View parent, final View.OnClickListener listener, final int ...ids) {
		for (final int id : ids) {
			final View view = parent.findViewById(id);
			if (view != null) {
				view.setOnClickListener(listener);
			}
		}
	}

}
