/*
 * Extends the platform Checkable so an observer can be told of each checked-state change.
 */
package au.com.welvetia.smartclaim.interfaces;

public interface Checkable extends android.widget.Checkable {
	void setOnCheckedChangeListener(OnCheckedChangeListener listener);

	interface OnCheckedChangeListener {
		void onCheckedChanged(Checkable checkable, boolean checked);
	}
}
