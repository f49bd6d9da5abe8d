/*
 * A long press only records the row to drag; from then on onTouchEvent keeps every event, and each
 * move over another row removes the item and inserts it there, so the adapter's order becomes the
 * new order. Release or cancel ends the drag. A tap flips the row's show value and redraws the
 * rows.
 */
package net.cynerel.base.sort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are picked up by a long press, moved by dragging and dropped on release;
 * a tap switches a row between show and hide.
 */
public class DragListView extends ListView {
	/**
	 * INVALID_POSITION means no drag is active and touches go to the base ListView.
	 */
	private int mDragPosition = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener((parent, view, position, id) -> {
			mDragPosition = position;
			return true;
		});
		setOnItemClickListener((parent, view, position, id) -> {
			((DragListItem) getItemAtPosition(position)).toggleShow();
			getAdapter().notifyDataSetChanged();
		});
	}

	@Override
	public DragListAdapter getAdapter() {
		return (DragListAdapter) super.getAdapter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				// Example: dragged from row 0 over row 1, the item moves to index 1 and
				// mDragPosition becomes 1; over row 2 it moves again to index 2.
				if (position != INVALID_POSITION && position != mDragPosition) {
					ArrayAdapter<DragListItem> adapter = getAdapter();
					DragListItem item = adapter.getItem(mDragPosition);
					adapter.remove(item);
					adapter.insert(item, position);
					mDragPosition = position;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragPosition = INVALID_POSITION;
				// The base view gets a cancel at the release point instead of the up, so its press
				// ends without being taken as a tap.
				super.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0));
				break;
		}
		return true;
	}
}
