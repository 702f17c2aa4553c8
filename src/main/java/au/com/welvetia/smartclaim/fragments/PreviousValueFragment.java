/*
 * A dialog lets the user pick, add or delete remembered strings grouped by a key, and the strings
 * are kept as one JSON map in the default SharedPreferences. The static methods keep a
 * process-wide cache of that map, loaded lazily, in which each key's list is stored oldest first.
 * The fragment displays a reordered copy of one key's list in a ListView, optionally with a
 * text-entry header and a footer. It reports chosen or removed values to a source fragment, found
 * by the tag passed as Source, through OnValueChosenListener. Instances should come from
 * createInstance, because getTitle, getListHeading and setValue read the arguments without a null
 * check.
 */
package au.com.welvetia.smartclaim.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welvetia.smartclaim.FastTrackActivity;
import au.com.welvetia.smartclaim.R;
import au.com.welvetia.smartclaim.interfaces.HasTitle;
import au.com.welvetia.smartclaim.util.StringHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The behaviour is driven by two flags, canChoose and canEdit. They control whether tapping a row
 * selects it, whether the entry header and delete buttons appear, and whether chosen values are
 * stored.
 */
public class PreviousValueFragment extends DialogFragment implements HasTitle, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * These are the key values this class compares against: KEY_PATIENT changes the list ordering
     * and the heading.
     */
    public static final String KEY_PATIENT = "Family Member";
    public static final String KEY_PROVIDER = "Provider";

    private static final Gson GSON = new Gson();
    private static final String JSON_PREVIOUS_VALUES = "previousValues";
    private static final String INT_ID = "ID";
    private static final String INT_CLAIM = "claim";
    private static final String STRING_SOURCE = "Source";
    private static final String STRING_KEY = "Key";
    private static final String BOOL_CAN_CHOOSE = "CanChoose";
    private static final String BOOL_CAN_EDIT = "CanEdit";
    private static final String STRING_TITLE = "Title";

    /**
     * The cache is null until the first getValues call. Each key's list is both mutated in place
     * and used as a lock, so it must stay the same object once created.
     */
    private static Map<String, List<String>> previousValues;

    private String key;
    /**
     * This is set in onViewCreated when there is nothing to choose from, and onResume reads it to
     * raise the keyboard.
     */
    private boolean freeOnly = false;
    private boolean canEdit = true;
    private boolean canChoose = true;
    private PreviousValueAdapter adp;

    public enum EditMode {
        Normal,
        ChooseOnly,
        EditOnly
    }

    public static PreviousValueFragment createInstance(final String source, final int id, final int claim, final String key,
            final EditMode mode) {
        return createInstance(source, id, claim, key, null, mode);
    }

    public static PreviousValueFragment createInstance(final String source, final int id, final int claim, final String key,
            final String title, final EditMode mode) {
        final Bundle args = new Bundle();

        args.putString(STRING_SOURCE, source);
        args.putInt(INT_ID, id);
        args.putInt(INT_CLAIM, claim);
        args.putString(STRING_KEY, key);
        if (title != null) {
            args.putString(STRING_TITLE, title);
        }
        // The mode maps onto the flags as follows: Normal gives canChoose=true and canEdit=true,
        // ChooseOnly gives true and false, and EditOnly gives false and true.
        args.putBoolean(BOOL_CAN_CHOOSE, mode != EditMode.EditOnly);
        args.putBoolean(BOOL_CAN_EDIT, mode != EditMode.ChooseOnly);

        final PreviousValueFragment f = new PreviousValueFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            key = args.getString(STRING_KEY);
            // The field defaults of true apply only when there are no arguments, because
            // getBoolean returns false for a missing entry.
            canChoose = args.getBoolean(BOOL_CAN_CHOOSE);
            canEdit = args.getBoolean(BOOL_CAN_EDIT);
        }
    }

    /**
     * The result is the live cached list for the key, not a copy, so callers mutate the store
     * directly. A missing preference parses from "{}" into an empty map, and the class lock makes
     * the one-time load happen only once under contention.
     */
    private static List<String> getValues(final Context context, final String key) {
        if (previousValues == null) {
            synchronized (PreviousValueFragment.class) {
                if (previousValues == null) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final String json = prefs.getString(JSON_PREVIOUS_VALUES, "{}");
                    final Map<String, List<String>> saved = GSON.fromJson(json, new TypeToken<Map<String, List<String>>>() {
                        // Generic type information
                    }.getType());

                    previousValues = new HashMap<String, List<String>>(saved.size());

                    // Copy each list so it can be modified later
                    for (final Map.Entry<String, List<String>> entry : saved.entrySet()) {
                        previousValues.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
                    }
                }
            }
        }

        // Holding the map lock makes the lookup and the insertion of a new empty list atomic, so
        // two callers cannot create different lists for the same key.
        synchronized (previousValues) {
            List<String> values = previousValues.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                previousValues.put(key, values);
            }
            return values;
        }
    }

    /**
     * The whole map is serialised, not just one key, and commit writes synchronously. Callers hold
     * a list lock and then take this map lock, so the locks are always taken list first and map
     * second.
     */
    private static void saveValues(final Context context) {
        synchronized (previousValues) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(JSON_PREVIOUS_VALUES, GSON.toJson(previousValues)).commit();
        }
    }

    /**
     * A value that trims to null is ignored. Otherwise it is moved to the end, which marks it as
     * the most recent: for example, [a, b] followed by adding " a " gives [b, a].
     */
    public static void addValue(final Context context, final String key, final String value) {
        final String trimmed = StringHelper.trimmed(value);
        if (trimmed != null) {
            final List<String> values = getValues(context, key);
            synchronized (values) {
                values.remove(trimmed); // Ensure it is only shown once
                values.add(trimmed); // And that it is the last
                saveValues(context);
            }
        }
    }

    /**
     * Unlike addValue, an existing entry keeps its position and nothing is written: [a, b]
     * followed by ensuring "a" stays [a, b], while ensuring "c" gives [a, b, c] and a save.
     */
    public static void ensureValue(final Context context, final String key, final String value) {
        final String trimmed = StringHelper.trimmed(value);
        if (trimmed != null) {
            final List<String> values = getValues(context, key);
            synchronized (values) {
                if (!values.contains(trimmed)) {
                    values.add(trimmed);
                    saveValues(context);
                }
            }
        }
    }

    /**
     * The store is saved only when the value was actually present.
     */
    public static void removeValue(final Context context, final String key, final String value) {
        final String trimmed = StringHelper.trimmed(value);
        if (trimmed != null) {
            final List<String> values = getValues(context, key);
            synchronized (values) {
                if (values.remove(trimmed)) {
                    saveValues(context);
                }
            }
        }
    }

    /**
     * The result is a read-only view of the live list, so later addValue or removeValue calls show
     * through it.
     */
    public static List<String> listValues(final Context context, final String key) {
        return Collections.unmodifiableList(getValues(context, key));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Dialog d = getDialog();
        if (d != null) {
            // Make sure this is cancelable
            d.setCancelable(true);

            d.setTitle(getTitle(inflater.getContext()));
        }

        final View v = inflater.inflate(R.layout.fragment_list, container, false);
        final ListView lv = (ListView) v.findViewById(android.R.id.list);

        // The entry header is added only in edit modes, and the footer only when choosing is
        // disabled.
        if (canEdit) {
            // This view should not be selectable (allows the text field to keep focus!)
            lv.addHeaderView(inflater.inflate(R.layout.fragment_previous_value_header, lv, false), null, false);
        }
        if (!canChoose) {
            lv.addFooterView(inflater.inflate(R.layout.fragment_previous_value_footer, lv, false), null, false);
        }

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context c = view.getContext();
        final Resources res = view.getResources();

        // The null check covers layouts in which no view with this id was inflated. The hint is
        // formatted with the key.
        final EditText newValue = (EditText) view.findViewById(R.id.new_value);
        if (newValue != null) {
            newValue.setHint(res.getString(canChoose ? R.string.new_value : R.string.add_value, key));
            newValue.setOnEditorActionListener(this);
        }

        // The list is copied so that reordering it for display leaves the cache untouched. The
        // adapter later mutates this copy, which is why the add and delete paths also update the
        // store separately.
        final List<String> previousValues = new ArrayList<String>(getValues(c, key));

        // For the patient key in ChooseOnly mode, the member's first name is moved or inserted at
        // the top and the rest stay oldest first. For every other key the list is reversed: a
        // stored [a, b, c] is shown as [c, b, a].
        if (KEY_PATIENT.equals(key)) {
            if (!canEdit) {
                // Display the member's own first name at the top of the list
                final Activity activity = getActivity();
                if (activity instanceof FastTrackActivity) {
                    final String firstName = ((FastTrackActivity) activity).getSubmissionData().membershipData.getFirstName();
                    if (firstName != null) {
                        previousValues.remove(firstName);
                        previousValues.add(0, firstName);
                    }
                }
            }
        } else {
            // Show last entered value first
            Collections.reverse(previousValues);
        }

        final TextView previousHeader = (TextView) view.findViewById(R.id.previous_header);
        // When the list is empty, the heading is hidden in choosing modes but still shown in
        // EditOnly mode, where the list fills up as values are added.
        if (previousValues.size() > 0) {
            if (previousHeader != null) {
                previousHeader.setText(getListHeading(res));
            }
        } else {
            if (previousHeader != null) {
                if (canChoose) {
                    previousHeader.setVisibility(View.GONE);
                } else {
                    previousHeader.setText(getListHeading(res));
                }
            }

            // Having no values raises the soft keyboard for convenience here
            freeOnly = true;
        }

        final TextView addButton = (TextView) view.findViewById(R.id.add);
        if (addButton != null) {
            addButton.setOnClickListener(this);
            if (!canChoose) {
                addButton.setText(R.string.add);
            }
        }
        final View doneButton = view.findViewById(R.id.done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }
        final ListView list = (ListView) view.findViewById(android.R.id.list);

        // The fragment is passed as the delete listener only when editing is allowed, so the
        // adapter hides the delete buttons otherwise. Row taps are wired only when choosing is
        // allowed.
        adp = new PreviousValueAdapter(c, previousValues, canEdit ? this : null);
        list.setAdapter(adp);
        list.setOnItemClickListener(canChoose ? this : null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the soft keyboard when there are no values to choose from
        if (freeOnly) {
            final View v = getView();
            final EditText newValue = (EditText) v.findViewById(R.id.new_value);
            if (newValue != null) {
                newValue.requestFocus();
                newValue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final InputMethodManager mgr = (InputMethodManager) newValue.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(newValue, 0);
                    }
                }, 250);
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Keep the soft keyboard hidden on the activity
        final Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public String getTitle(final Context context) {
        // An explicit title wins, and otherwise the key itself becomes the dialog title.
        final Bundle args = getArguments();
        return args.containsKey(STRING_TITLE) ? args.getString(STRING_TITLE) : key;
    }

    private String getListHeading(final Resources res) {
        final Bundle args = getArguments();
        // The patient key always uses the covered-members heading. Other keys use the title
        // argument if one was given, and otherwise a previous-values string formatted with the
        // key.
        return key.equals(KEY_PATIENT) ? res.getString(R.string.other_covered_list) : 
                args.containsKey(STRING_TITLE) ? args.getString(STRING_TITLE) : res.getString(R.string.previous_values, key);
    }

    /**
     * Every action id is treated alike, including a null event from the add button, and the typed
     * text becomes the chosen value, which closes the dialog.
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        final CharSequence newValue = v.getText();
        if (newValue != null) {
            setValue(newValue.toString());
        } else {
            setValue(null);
        }
        return true; // Consume the action
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // This check repeats the listener wiring in onViewCreated, where the listener is set only
        // when choosing is allowed.
        if (canChoose) {
            setValue(parent.getItemAtPosition(position).toString());
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Done reports a null value and closes the dialog.
            case R.id.done:
                setValue(null);
                break;
            case R.id.add:
                // In choosing modes, Add behaves like pressing the keyboard action, choosing the
                // typed value and closing. In EditOnly mode it stores the value without
                // reordering, appends it to the visible list if it is absent, clears the field,
                // and keeps the dialog open.
                if (canChoose) {
                    final TextView newValueField = (TextView) getView().findViewById(R.id.new_value);
                    onEditorAction(newValueField, 0, null);
                } else if (canEdit) {
                    final TextView newValueField = (TextView) getView().findViewById(R.id.new_value);
                    if (newValueField.getText() != null) {
                        final String newValue = StringHelper.trimmed(newValueField.getText().toString());
                        if (newValue != null) {
                            ensureValue(v.getContext(), key, newValue);
                            adp.addValue(newValue);
                            newValueField.setText("");
                        }
                    }
                }
                break;
            case R.id.delete_value:
                // The tag is the row's value string, which the adapter set in getView.
                final Object tag = v.getTag();
                if (tag instanceof String) {
                    final String value = (String) tag;
                    final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The value is removed from the store first, then the source fragment
                            // is told, and only then does the visible copy drop it.
                            removeValue(v.getContext(), key, value);
                            final Fragment f = getFragmentManager().findFragmentByTag(getArguments().getString(STRING_SOURCE));
                            if (f instanceof OnValueChosenListener) {
                                ((OnValueChosenListener) f).onValueRemoved(getArguments().getInt(INT_ID), value);
                            }
                            adp.remove(value);
                        }
                    };

                    final Context c = v.getContext();
                    new AlertDialog.Builder(c)
                            .setTitle(c.getString(R.string.delete_value_title, key))
                            .setMessage(c.getString(R.string.delete_value_message, key))
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, deleteListener)
                            .show()
                            ;
                }
                break;
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // In EditOnly mode, cancelling still reports null to the source fragment and hides the
        // keyboard, as Done does. In the other modes a cancel reports nothing.
        if (!canChoose) {
            setValue(null);
        }
    }

    /**
     * Order matters. The value is stored first, only when editing is allowed, so the source
     * fragment, found by the tag passed as Source, sees it when it is notified, possibly with
     * null. The keyboard is hidden while the view still exists. Last, the fragment closes itself:
     * dismissed when shown as a dialog, otherwise popped from the back stack.
     */
    private void setValue(final String newValue) {
        final String trimmed = StringHelper.trimmed(newValue);

        // A value that trims to null is still passed to the listener as null. Storing only when
        // canEdit means that a ChooseOnly pick does not move the value to the most-recent
        // position.
        if (trimmed != null && canEdit) {
            addValue(getActivity(), key, trimmed);
        }

        final Fragment f = getFragmentManager().findFragmentByTag(getArguments().getString(STRING_SOURCE));
        if (f instanceof OnValueChosenListener) {
            ((OnValueChosenListener) f).onValueChosen(getArguments().getInt(INT_ID), getArguments().getInt(INT_CLAIM), trimmed);
        }

        final View v = getView();
        if (v != null) {
            final InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        if (getDialog() != null) {
            dismiss();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The id and claim are echoed back from the creation arguments. The removal callback carries
     * only the id.
     */
    public static interface OnValueChosenListener {
        void onValueChosen(int id, int claim, String value);

        void onValueRemoved(int id, String value);
    }

    /**
     * The adapter shows the fragment's display copy. Its add and remove calls change that copy,
     * never the cache.
     */
    private static final class PreviousValueAdapter extends ArrayAdapter<String> {
        private final View.OnClickListener deleteListener;
        private final List<String> values;

        public PreviousValueAdapter(final Context c, final List<String> previousValues, final View.OnClickListener deleteListener) {
            super(c, R.layout.listitem_previous_value, R.id.title, previousValues);
            this.deleteListener = deleteListener;
            this.values = previousValues;
        }

        public boolean addValue(final String newValue) {
            final boolean added;
            // Duplicates are skipped, and the result tells whether a row was appended.
            if (!values.contains(newValue)) {
                add(newValue);
                added = true;
            } else {
                added = false;
            }
            return added;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Visibility, listener and tag are reset on every call, because recycled row views may
            // still carry another row's state.
            final View v = super.getView(position, convertView, parent);
            final View delete = v.findViewById(R.id.delete_value);
            if (deleteListener == null) {
                delete.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(deleteListener);
                delete.setTag(getItem(position));
            }
            return v;
        }
    }
}
