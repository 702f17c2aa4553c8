/*
 * An on/off switch built from a horizontal layout: the OFF label sits on the left and the ON label
 * on the right, each taking half the width. A click anywhere toggles the state. The selected label
 * gets the highlight text and background colours and the other label the muted ones. Each real
 * state change is reported to the registered listener. Label texts, text appearance and a font
 * from FontManager can be set through XML attributes.
 */
package au.com.welvetia.smartclaim.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.welvetia.smartclaim.R;
import au.com.welvetia.smartclaim.interfaces.Checkable;
import au.com.welvetia.smartclaim.util.FontManager;

public class SimpleCompatSwitch extends LinearLayout implements Checkable {

	private TextView onView;
	private TextView offView;

	private int textColorOn;
	private int textColorOff;
	private int backgroundOff = R.color.light_gray;
	private int backgroundOn = R.color.detail_colour;

	public SimpleCompatSwitch(final Context context) {
		super(context);
		init(context);
	}

	public SimpleCompatSwitch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
		if (!isInEditMode()) {
			// Skipped in the layout editor. The single-argument constructor also never reaches
			// here, so it keeps the default ON/OFF texts.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleCompatSwitch, 0, 0);
			final String textOn = typedArray.getString(R.styleable.SimpleCompatSwitch_textOn);
			final String textOff = typedArray.getString(R.styleable.SimpleCompatSwitch_textOff);
			if (textOn != null) {
				onView.setText(textOn);
			}
			if (textOff != null) {
				offView.setText(textOff);
			}

			final int textAppearance = typedArray.getResourceId(R.styleable.SimpleCompatSwitch_switchTextAppearance, 0);
			if (textAppearance != 0) {
				// An appearance that sets a text colour replaces the colours painted in init until
				// the next state change repaints the labels.
				onView.setTextAppearance(context, textAppearance);
				offView.setTextAppearance(context, textAppearance);
			}
			typedArray.recycle();

			typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
			final String fontName = typedArray.getString(R.styleable.CustomFont_fontName);
			if (fontName != null) {
				final Typeface typeface = FontManager.getTypeface(context, fontName);
				onView.setTypeface(typeface);
				offView.setTypeface(typeface);
			}
			typedArray.recycle();
		}
	}

	private void init(final Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setWeightSum(1.0f);
		setClickable(true);
		final Resources res = context.getResources();
		textColorOn = res.getColor(R.color.white);
		textColorOff = res.getColor(R.color.gray);

		onView = new TextView(context);
		onView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));
		onView.setText("ON");
		onView.setGravity(Gravity.CENTER);

		offView = new TextView(context);
		offView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));
		offView.setText("OFF");
		offView.setGravity(Gravity.CENTER);

		addView(offView);
		addView(onView);

		// Starting opposite to the wanted state lets setChecked(false) pass its change check and
		// paint both labels. No listener is set yet, so no one is notified.
		checked = true;
		setChecked(false);
	}

	@Override
	public boolean performClick() {
		// Toggles on every click, from touch or from code, and does not call the superclass, so a
		// plain click listener on this view is never invoked.
		toggle();
		return true;
	}

	private boolean checked;

	@Override
	public void setChecked(final boolean value) {
		// Setting the current value again changes nothing and fires no callback.
		if (checked != value) {
			checked = value;
			TextView selected, unselected;
			if (value) {
				selected = onView;
				unselected = offView;
			}
			else {
				selected = offView;
				unselected = onView;
			}
			selected.setTextColor(textColorOn);
			// The background fields hold colour resource ids, not colour values, which is why
			// setBackgroundResource is used.
			selected.setBackgroundResource(backgroundOn);
			unselected.setTextColor(textColorOff);
			unselected.setBackgroundResource(backgroundOff);
			invalidate();

			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(this, value);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	private Checkable.OnCheckedChangeListener onCheckedChangeListener;

	@Override
	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

}
