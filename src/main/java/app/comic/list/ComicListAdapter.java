/*
 * Feeds a ListView with ChallengeItemView objects, and each of them binds itself onto the row view
 * it is handed. The adapter inflates a row layout only when no recycled view is given, and all
 * field setting is left to the item's bind method.
 */
package app.comic.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import app.stamp.ChallengeItemView;

public class ComicListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List items;

    public ComicListAdapter(final Context context, final List items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public ChallengeItemView getItem(final int position) {
        // A missing list or a position past the end returns null instead of throwing.
        if (items != null && position < items.size()) {
            return (ChallengeItemView) items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without being attached, so the root's layout parameters
            // are resolved.
            convertView = inflater.inflate(2131558579, parent, false);
        }
        ChallengeItemView comic = getItem(position);
        comic.bind(convertView);
        return convertView;
    }
}
