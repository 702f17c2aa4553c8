/*
 * Lets a fragment ask its host to push another fragment, clear focus, finish a submission or go
 * home. NOTHING implements every call as a no-op.
 */
package au.com.welvetia.smartclaim.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentCallbacks {
	static final FragmentCallbacks NOTHING = new FragmentCallbacks() {
		@Override
		public void pushFragment(Fragment f) {
			// Do nothing
		}

		@Override
		public void clearFocus() {
			// Do nothing
		}

		@Override
		public void doneSubmission() {
			// Do nothing
		}

		@Override
		public void goHome() {
			// Do nothing
		}
	};

	void pushFragment(Fragment f);

	void clearFocus();

	void doneSubmission();

	void goHome();
}
