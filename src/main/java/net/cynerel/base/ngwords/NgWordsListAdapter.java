/*
 * Adapter that shows only the title of each ListItem in an ng_word_item_row layout, reusing rows
 * through a ViewHolder kept in the view tag.
 */
package net.cynerel.base.ngwords;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.cynerel.base.ListItem;
import net.cynerel.base.R;

public class NgWordsListAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater mInflater;

    /**
     * mTitle, mUrl and mItem keep values from the row most recently bound by getView, and mUrl is
     * never assigned in this adapter.
     */
    private String mTitle;
    private String mUrl;
    private ListItem mItem;

    public NgWordsListAdapter(Context context, List<ListItem> items) {

        super(context, 0, items);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.ng_word_item_row, null);

            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.item_title);
            // The tag is set only when the row is first inflated, and reused rows keep it.
            holder.titleTextView.setTag("titleTextView");

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // ListItem
        ListItem item = getItem(position);
        mItem = item;

        // A null item leaves a reused row showing whatever title it had before.
        if (item != null) {
            mTitle = item.getTitle().toString();
            holder.titleTextView.setText(mTitle);
         }

        return view;
    }

    // 表示エンティティ分のViewHolder
    static class ViewHolder {
        TextView titleTextView;

    }
}
