/*
 * Shows shelf items in a list with one shared layout, and each item binds itself using its
 * position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.model.ShelfItemBase;

import app.ids.LayoutIds;

import java.util.List;

public class SimpleItemAdapter extends BaseItemListAdapter {

    public SimpleItemAdapter(Context context, List items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShelfItemBase item = (ShelfItemBase) getItem(position);
        if (item != null) {
            // else stay with the old View
            if (convertView == null) {
                // Inflated with no parent, so the layout params on the root element of the XML are
                // not applied.
                convertView = inflater.inflate(LayoutIds.simpleItemLayout, null, false);
            }
            // A recycled view is rebound in full, because every view from this adapter has the
            // same layout.
            item.bindView(convertView, position);
        }
        return convertView;
    }
}
