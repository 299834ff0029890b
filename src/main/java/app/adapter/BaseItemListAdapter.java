/*
 * Supplies the item count, item lookup and ids for list adapters over a List that can be replaced;
 * subclasses only build the views.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseItemListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List items;

    public BaseItemListAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(List items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before any data arrives.
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        Object retval = null;
        // Returns null instead of throwing when the list is null or the position is at or past its
        // end.
        if (null != items && position < items.size()) {
            retval = items.get(position);
        }
        return retval;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
