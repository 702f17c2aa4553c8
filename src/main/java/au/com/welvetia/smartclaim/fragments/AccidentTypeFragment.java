/*
 * Shows the accident types from a string array as a single-choice dialog, with the current value
 * marked. On a tap it passes the id and the chosen text to the fragment whose tag was given, then
 * closes. createInstance puts all three values in the arguments bundle, so a dialog rebuilt by the
 * fragment manager still has them.
 */
package au.com.welvetia.smartclaim.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import au.com.welvetia.smartclaim.R;

import java.util.Arrays;

/**
 * Lets the user choose one accident type and hands it to the source fragment, found by its tag.
 */
public class AccidentTypeFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String STRING_SOURCE = "Source";
	private static final String INT_ID = "ID";
	private static final String STRING_CURRENT = "Current";

	/**
	 * Filled in onCreateDialog and read in onClick by the tapped position, so onClick relies on
	 * the dialog having been built first.
	 */
	private String[] types;

	public static AccidentTypeFragment createInstance(String source, int id, String current) {
		Bundle args = new Bundle();
		args.putString(STRING_SOURCE, source);
		args.putInt(INT_ID, id);
		args.putString(STRING_CURRENT, current);

		AccidentTypeFragment f = new AccidentTypeFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		types = getResources().getStringArray(R.array.accident_types);
		// An unset or unknown type marks none.
		int checked = Arrays.asList(types).indexOf(getArguments().getString(STRING_CURRENT));
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_accident_type)
				.setSingleChoiceItems(types, checked, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Fragment f = getFragmentManager().findFragmentByTag(getArguments().getString(STRING_SOURCE));
		// When no fragment has that tag, or it does not listen, the choice is dropped but the
		// dialog still closes.
		if (f instanceof OnAccidentValueListener) {
			((OnAccidentValueListener) f).onAccidentValue(getArguments().getInt(INT_ID), types[which]);
		}
		dismiss();
	}

	public static interface OnAccidentValueListener {
		void onAccidentValue(int id, String value);
	}
}
