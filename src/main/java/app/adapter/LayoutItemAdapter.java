/*
 * Shows shelf items in a list; each item supplies its own layout id and binds its details into the
 * view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.model.ShelfItemBase;

import java.util.List;

public class LayoutItemAdapter extends BaseItemListAdapter {

    public LayoutItemAdapter(Context context, List items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShelfItemBase shelfItemBase = (ShelfItemBase) getItem(position);
        // A null item, from a null list or an out-of-range position, returns convertView
        // unchanged, which can be null.
        if (shelfItemBase != null) {
            // else stay with the old View
            if (convertView == null) {
                // use custom layout defined for view type
                int layoutId = shelfItemBase.getLayoutId();
                // Inflated against the parent to get its layout params, but not attached, because
                // the list adds the view itself.
                convertView = inflater.inflate(layoutId, parent, false);
            }
            shelfItemBase.bindDetails(convertView);
        }
        return convertView;
    }
}
