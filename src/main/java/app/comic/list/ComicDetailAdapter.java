/*
 * Renders ComicBuyItem rows for a ListView, all with one fixed layout, filling in the title,
 * price, author and thumbnail and choosing which status markers show. getView reuses a recycled
 * view when it gets one and always rebinds it through bindView. bindView hides each marker before
 * deciding its visibility, so nothing carries over from the item the row showed before. The bound
 * item is also stored as the row's tag.
 */
package app.comic.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.stamp.ComicBuyItem;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

public class ComicDetailAdapter extends BaseAdapter {
    Context context;
    List items;
    LayoutInflater inflater;

    public ComicDetailAdapter(final Context context, final List items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows the view for purchased items; otherwise it is made INVISIBLE, so it keeps its space in
     * the layout.
     */
    private void applyVisibility(final View view, final ComicBuyItem comicBuyItem) {
        if (comicBuyItem.isPurchased()) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setVisibility(View.INVISIBLE);
    }

    private void bindView(final View view, final ComicBuyItem comicBuyItem) {
        final TextView titleView = view.findViewById(2131362875);
        final TextView priceView = view.findViewById(2131362844);
        final TextView authorView = view.findViewById(2131362862);
        final AsyncUrlImageView asyncUrlImageView = view.findViewById(2131362349);
        final ImageView imageView = view.findViewById(2131362342);
        final View viewById = view.findViewById(2131362629);
        titleView.setText(comicBuyItem.getTitle());
        priceView.setText(comicBuyItem.getPrice());
        final String author = comicBuyItem.getAuthor();
        // A null or empty author falls back to a fixed string resource.
        if (TextUtils.isEmpty(author)) {
            authorView.setText(context.getString(2131886329));
        } else {
            authorView.setText(author);
        }
        // This view is handed to bindThumbnail; hiding it first means a recycled row does not keep
        // it visible from an earlier item.
        viewById.setVisibility(View.INVISIBLE);
        comicBuyItem.bindThumbnail(asyncUrlImageView, imageView, viewById);
        // The tag holds the bound item, so code that only has the row view can read the item back.
        view.setTag(comicBuyItem);
        final View viewById2 = view.findViewById(2131362863);
        final View viewById3 = view.findViewById(2131362451);
        viewById2.setVisibility(View.INVISIBLE);
        viewById3.setVisibility(View.INVISIBLE);
        // Available preview items show viewById2 only when purchased, available non-preview items
        // show viewById3 only when purchased, and unavailable items show viewById2 only when
        // purchased. For example, an available, non-preview, unpurchased item leaves both views
        // hidden.
        if (comicBuyItem.isAvailable()) {
            if (comicBuyItem.isPreview()) {
                applyVisibility(viewById2, comicBuyItem);
            } else if (comicBuyItem.isPurchased()) {
                viewById3.setVisibility(View.VISIBLE);
            }
        } else {
            applyVisibility(viewById2, comicBuyItem);
        }
    }

    @Override
    public ComicBuyItem getItem(final int position) {
        if (items == null) {
            return null;
        }
        return (ComicBuyItem) items.get(position);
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
        final ComicBuyItem item = this.getItem(position);
        if (convertView == null) {
            // Inflated with no parent, so layout attributes on the layout's root are not resolved
            // against the list.
            convertView = this.inflater.inflate(2131558588, null, false);
        }
        bindView(convertView, item);
        return convertView;
    }
}
