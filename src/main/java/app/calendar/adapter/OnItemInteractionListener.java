package app.calendar.adapter;

import android.view.View;

/**
 * Callbacks for an item dropped on a view and for a drag starting or ending.
 */
public interface OnItemInteractionListener {
	void onStampDropped(View view, int position);
	void onDragStateChanged(boolean isDragging);
}
