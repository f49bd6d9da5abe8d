/*
 * Fills each order-screen row from a DragListItem: title, subtitle, and the container's alpha, 0.3
 * when its show value contains "hide" and 1 otherwise. Alpha is set on every call because a reused
 * convertView may carry another item's dim.
 */
package net.cynerel.base.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.cynerel.base.R;

/**
 * The rows of the order screen; a hidden site is drawn dimmed.
 */
public class DragListAdapter extends ArrayAdapter<DragListItem> {
	private final LayoutInflater mInflater;

	public DragListAdapter(Context context) {
		// Resource 0 is fine since getView inflates its own row layout.
		super(context, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.drag_list_item_row, parent, false);
		DragListItem item = getItem(position);
		((TextView) view.findViewById(R.id.drag_list_item_title)).setText(item.getmTitleToSave());
		((TextView) view.findViewById(R.id.drag_list_item_subTitle)).setText(item.getmSubTitle());
		view.findViewById(R.id.drag_list_item_container).setAlpha(item.isHidden() ? 0.3f : 1f);
		return view;
	}
}
