/*
 * Grid adapter for StampSelectItem cells with a selection mode: while it is on, each cell shows a
 * check box reflecting the item's selected flag, and switching it off clears every flag. Selection
 * lives on the items themselves, so getSelectedIds collects the ids of flagged items and
 * selectItems sets flags from a list of ids. Cells reuse the thumbnail layout and let each item
 * bind its own image.
 */
package bookshelf.adapter;

import app.stamp.StampSelectItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

public class SelectableComicAdapter extends BaseAdapter {

    List items;
    private LayoutInflater inflater;
    boolean selectionMode = false;

    /**
     * Linear scan returning the first item with a matching id, or null, so selectItems costs ids
     * times items comparisons.
     */
    private StampSelectItem findItemById(Integer id) {
        for (StampSelectItem item : (List<StampSelectItem>) items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public SelectableComicAdapter(LayoutInflater inflater, List items) {
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public StampSelectItem getItem(int position) {
        if (items != null && position < items.size()) {
            return (StampSelectItem) items.get(position);
        } else {
            return null;
        }
    }

    public List getItems() {
        return items;
    }

    public ArrayList getSelectedIds() {

        // Ids come out in list order; an empty result means nothing is selected.
        ArrayList ret = new ArrayList();
        for (StampSelectItem item : (List<StampSelectItem>) items) {
            if (item.selected) {
                ret.add(item.getId());
            }
        }
        return ret;

    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // The mode is recorded even with no list, but then no redraw is requested.
        if (items == null) {
            return;
        }
        // Leaving selection mode clears every flag so the next session starts empty; entering it
        // keeps flags already set, for example by selectItems.
        if (!selectionMode) {
            for (StampSelectItem item : (List<StampSelectItem>) items) {
                item.setSelected(false);
            }
        }
        // The redraw makes each visible cell rerun updateCheckBox under the new mode.
        notifyDataSetChanged();
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void updateCheckBox(View view, boolean selected) {
        ImageView checkBox = (ImageView) view.findViewById(app.free.R.id.check_box);
        // Outside selection mode the box is hidden whatever the flag; inside, the flag is passed
        // to View.setSelected, which drives the view's selected drawable state.
        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setSelected(selected);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(app.free.R.layout.comic_thumbnail, parent,
                    false);
        }
        StampSelectItem item = getItem(position);

        AsyncUrlImageView asyncUrlImageView = (AsyncUrlImageView) view.findViewById(2131362349);
        ImageView noImage = (ImageView) view.findViewById(2131362342);
        View cache = view.findViewById(2131362629);
        // The cache icon is hidden before bindThumbnail receives it, so every reused cell starts
        // with it hidden.
        cache.setVisibility(View.INVISIBLE);
        item.bindThumbnail(asyncUrlImageView, noImage, cache);

        updateCheckBox(view, item.selected);
        return view;
    }

    /**
     * A null list is ignored and ids with no matching item are skipped; no redraw is requested
     * here, so visible check boxes change only on the next getView.
     */
    public void selectItems(List list) {
        if (list == null) {
            return;
        }
        for (Integer id : (List<Integer>) list) {
            StampSelectItem item = findItemById(id);
            if (item == null) {
                continue;
            }
            item.setSelected(true);
        }
    }
}
