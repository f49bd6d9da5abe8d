/*
 * Adapter that shows each ListItem as an item_row row, with the item title in the title view and
 * its site URL in the view used elsewhere for dates. Views are reused through a ViewHolder stored
 * in the row tag.
 */
package net.cynerel.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SiteListAdapter extends ArrayAdapter<ListItem> {
    private LayoutInflater mInflater;

    /**
     * These fields hold the values of the row most recently bound by getView.
     */
    private String mTitle;
    private String mUrl;

    private ListItem mItem;

    public SiteListAdapter(Context context, List<ListItem> items) {
        super(context, 0, items);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // Only a newly inflated row needs its TextViews looked up. A reused row brings its
        // ViewHolder back through the tag.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.item_row, null);

            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.item_title);
            holder.dateTextView = (TextView) view.findViewById(R.id.item_date);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();

        }

        // ListItem
        ListItem item = getItem(position);
        mItem = item;

        if (item != null) {
            mTitle = item.getTitle().toString();
            holder.titleTextView.setText(mTitle);

            // getmSiteUrl must be non-null, because calling toString on null would throw.
            mUrl = mItem.getmSiteUrl().toString();
            holder.dateTextView.setText(mUrl);

        }
        return view;
    }

    // 表示エンティティ分のViewHolder
    static class ViewHolder {
        TextView titleTextView;
        TextView dateTextView;

    }
}
