/*
 * Supplies a ListView adapter over a raw list whose elements are cast to ListItem, and leaves the
 * row layout and the field binding to subclasses. getView inflates the subclass layout only when
 * no recycled view is passed in, then hands the view and the item at that position to bindView.
 * setItems replaces the backing list, and a null list counts as empty.
 */
package app.comic.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import list.ListItem;

public abstract class BaseComicAdapter extends BaseAdapter {
    Context context;
    List items;
    LayoutInflater inflater;

    public BaseComicAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected abstract void bindView(View view, ListItem listItem);

    /**
     * Returns null when no list is set; otherwise an out-of-range position throws from the list's
     * get.
     */
    public ListItem getItem(final int position) {
        if (items == null) {
            return null;
        }
        return (ListItem) items.get(position);
    }

    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    public long getItemId(final int position) {
        return position;
    }

    protected abstract int getLayoutResId();

    /**
     * A recycled convertView is reused as it is, so bindView has to reset every field it may have
     * changed for an earlier item.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ListItem item = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(getLayoutResId(), null, false);
        }

        bindView(convertView, item);

        return convertView;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
