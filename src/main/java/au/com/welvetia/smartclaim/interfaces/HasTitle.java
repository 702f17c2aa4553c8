/*
 * Supplies a title string that implementations build using the given Context.
 */
package au.com.welvetia.smartclaim.interfaces;

import android.content.Context;

public interface HasTitle {
	String getTitle(Context context);
}
