package app.calendar.adapter;

import android.view.View;

/**
 * Callbacks for a click at an item position and for a selection change.
 */
public interface OnItemInteractionListener {
	void onItemClick2(View view, int position);
	void onSelectionChanged(boolean isSelected);
}
