/*
 * Base list adapter: a subclass supplies a layout id and fills a row view from one item. getView
 * inflates that layout only when no recycled view is passed, then binds the item to it. A null
 * list counts as empty.
 */
package app.comics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class InflatingAdapter extends BaseAdapter {

    Context context;
    List items;
    LayoutInflater inflater;

    protected abstract int getLayoutId();
    protected abstract void bindView(View convertView, Object item);


    public InflatingAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns null when the list is null; otherwise position must be in range.
        return this.items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        Object itemData = getItem(index);
        if (convertView == null) {
            convertView = this.inflater.inflate(getLayoutId(), null, false);
        }

        bindView(convertView, itemData);

        return convertView;
    }

}
