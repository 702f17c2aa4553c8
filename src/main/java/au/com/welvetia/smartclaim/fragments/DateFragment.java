/*
 * Opens a date picker on the date passed in, or on today when none is set. On a pick it hands the
 * id and the date to the fragment whose tag was given. createInstance puts everything in the
 * arguments bundle, so a rebuilt dialog starts from the same date.
 */
package au.com.welvetia.smartclaim.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import au.com.welvetia.smartclaim.R;

import java.util.Calendar;

/**
 * Picks a date and hands it to the source fragment, found by its tag. Months are 1-based here, as
 * OptionalInformation keeps them, and 0-based in the picker.
 */
public class DateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String STRING_SOURCE = "Source";
	private static final String INT_ID = "ID";
	private static final String INT_YEAR = "Year";
	private static final String INT_MONTH = "Month";
	private static final String INT_DAY = "Day";

	public static DateFragment createInstance(String source, int id, int year, int month, int day) {
		Bundle args = new Bundle();
		args.putString(STRING_SOURCE, source);
		args.putInt(INT_ID, id);
		args.putInt(INT_YEAR, year);
		args.putInt(INT_MONTH, month);
		args.putInt(INT_DAY, day);

		DateFragment f = new DateFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int year = args.getInt(INT_YEAR);
		int month = args.getInt(INT_MONTH);
		int day = args.getInt(INT_DAY);
		// Any zero part means no date is set: start on today.
		if (year <= 0 || month <= 0 || day <= 0) {
			Calendar today = Calendar.getInstance();
			year = today.get(Calendar.YEAR);
			// Calendar counts months from 0, so one is added to keep the 1-based form that the
			// next line turns back.
			month = today.get(Calendar.MONTH) + 1;
			day = today.get(Calendar.DAY_OF_MONTH);
		}
		// Example: a stored 5/3/2012 opens the picker on month index 2, which is March.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month - 1, day);
		dialog.setTitle(R.string.title_accident_date);
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Fragment f = getFragmentManager().findFragmentByTag(getArguments().getString(STRING_SOURCE));
		// The picker's monthOfYear is 0-based, so one is added and March, 2, reaches the listener
		// as 3. When no fragment has the tag, or it does not listen, the date is dropped.
		if (f instanceof OnDateSetListener) {
			((OnDateSetListener) f).onDateSet(getArguments().getInt(INT_ID), year, monthOfYear + 1, dayOfMonth);
		}
	}

	/**
	 * The month is 1-based.
	 */
	public static interface OnDateSetListener {
		void onDateSet(int id, int year, int month, int dayOfMonth);
	}
}
