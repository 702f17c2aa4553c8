/*
 * Shows a fixed contact screen from its layout and gives the title that FastTrackActivity puts in
 * the action bar while it is on top.
 */
package au.com.welvetia.smartclaim.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.welvetia.smartclaim.R;
import au.com.welvetia.smartclaim.interfaces.HasTitle;

import com.actionbarsherlock.app.SherlockFragment;

public class ContactFragment extends SherlockFragment implements HasTitle {

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.title_contact);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves adding the view to the fragment manager.
		return inflater.inflate(R.layout.fragment_contact, container, false);
	}
}
