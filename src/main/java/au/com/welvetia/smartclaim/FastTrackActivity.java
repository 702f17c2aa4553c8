package au.com.welvetia.smartclaim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import au.com.welvetia.smartclaim.fragments.ClaimFragment;
import au.com.welvetia.smartclaim.interfaces.FragmentCallbacks;
import au.com.welvetia.smartclaim.interfaces.HasTitle;
import au.com.welvetia.smartclaim.interfaces.ResultCallback;
import au.com.welvetia.smartclaim.model.SubmissionData;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The app's one activity: it holds the form data and shows the claim form, with every other
 * screen pushed over it.
 */
public class FastTrackActivity extends SherlockFragmentActivity implements FragmentCallbacks,
		FragmentManager.OnBackStackChangedListener {

	private SubmissionData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Made before super.onCreate: fragments restored after a rotation attach during it and ask
		// for the data.
		data = new SubmissionData(this);
		super.onCreate(savedInstanceState);

		getSupportFragmentManager().addOnBackStackChangedListener(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ClaimFragment(), ClaimFragment.FRAGMENT_TAG).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first fragment is added by now, without a back stack change.
		onBackStackChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearFocus();
		data.save(this);
	}

	public SubmissionData getSubmissionData() {
		return data;
	}

	@Override
	public void onBackStackChanged() {
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (shown instanceof HasTitle) {
			getSupportActionBar().setTitle(((HasTitle) shown).getTitle(this));
		}
	}

	@Override
	public void pushFragment(Fragment f) {
		if (f instanceof DialogFragment) {
			((DialogFragment) f).show(getSupportFragmentManager(), f.getClass().getSimpleName());
		} else {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).addToBackStack(null)
					.commit();
		}
	}

	@Override
	public void clearFocus() {
		View focused = getWindow().getDecorView().findFocus();
		if (focused != null) {
			focused.clearFocus();
		}
	}

	@Override
	public void goHome() {
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void doneSubmission() {
		data.clear(this);
		goHome();
		Fragment claim = getSupportFragmentManager().findFragmentByTag(ClaimFragment.FRAGMENT_TAG);
		if (claim instanceof ClaimFragment) {
			((ClaimFragment) claim).resetForm();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The shown fragment gets the request code as received: a fragment's own request arrives
		// with its index in the upper bits.
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (shown instanceof ResultCallback) {
			((ResultCallback) shown).onActivityResult(this, requestCode, resultCode, intent);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
