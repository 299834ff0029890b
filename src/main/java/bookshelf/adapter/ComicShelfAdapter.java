/*
 * Feeds a grid of StampThumbnailItem cells from a raw List. Each cell inflates or reuses a
 * bookshelf thumbnail layout, lets the item bind its image, then shows a free badge, no badge, or
 * a lock according to the item's free and purchased state. setItems swaps the list without calling
 * notifyDataSetChanged.
 */
package bookshelf.adapter;

import app.stamp.StampThumbnailItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

public class ComicShelfAdapter extends BaseAdapter {

    List items;
    private LayoutInflater inflater;

    public ComicShelfAdapter(LayoutInflater inflater, List items) {
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public StampThumbnailItem getItem(int position) {
        // Only the upper bound is checked: a position at or past the end, or a null list, gives
        // null.
        if (items != null && position < items.size()) {
            return (StampThumbnailItem) items.get(position);
        } else {
            return null;
        }
    }

    public void setItems(List items){
        this.items = items;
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
            view = inflater.inflate(app.free.R.layout.comic_thumbnail_bookshelf,
                    parent, false);
        }

        // The list view asks only for positions below getCount, so item is taken as non-null here.
        StampThumbnailItem item = getItem(position);

        AsyncUrlImageView asyncUrlImageView = (AsyncUrlImageView) view
                .findViewById(2131362349);
        ImageView noImage = (ImageView) view.findViewById(2131362342);
        View cache = view.findViewById(2131362629);
        // The cache icon is hidden before bindThumbnail receives it, so it starts hidden for every
        // reused cell.
        cache.setVisibility(View.INVISIBLE);

        item.bindThumbnail(asyncUrlImageView, noImage, cache);

        View free = view.findViewById(2131362338);
        View lock = view.findViewById(2131362345);
        // Free is checked first, so a free item shows the free badge whatever its purchase state;
        // only unfree, unpurchased items show the lock.
        if( item.isFree() ) {
            free.setVisibility(View.VISIBLE);
            lock.setVisibility(View.INVISIBLE);
        }
        else if( item.isPurchased() ) {
            free.setVisibility(View.INVISIBLE);
            lock.setVisibility(View.INVISIBLE);
        }
        else {
            free.setVisibility(View.INVISIBLE);
            lock.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
