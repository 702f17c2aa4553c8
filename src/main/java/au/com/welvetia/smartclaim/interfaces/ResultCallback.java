/*
 * Receives activity results together with the Activity they arrived on.
 */
package au.com.welvetia.smartclaim.interfaces;

import android.app.Activity;
import android.content.Intent;

public interface ResultCallback {
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
