/*
 * Drives a RecyclerView of ComicBuyItem rows preceded by one header row. Position 0 maps to the
 * header view type, and every later position p maps to item p-1, so the count is the item count
 * plus one. onCreateViewHolder inflates the view type itself as the layout and stores the
 * application context, which bindItem later needs for the author fallback string. Each bound row
 * passes clicks to the ItemClickListener with the holder's current item.
 */
package app.comic.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.stamp.ComicBuyItem;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

public class ComicRowAdapter extends RecyclerView.Adapter {

    private Context context;
    private final ItemClickListener listener;
    private final List items;

    public interface ItemClickListener {
        void onItemClick(ComicBuyItem item);
    }

    /**
     * Header holders leave every view field null, so only non-header holders can be bound.
     */
    public class RowViewHolder extends RecyclerView.ViewHolder {
        public ComicBuyItem item;
        public final TextView titleText;
        public final TextView subtitleText;
        public final TextView authorText;
        public final AsyncUrlImageView thumbnail;
        public final ImageView badge;
        public final View progressBar;
        public final View overlay;
        public final View itemView;

        public RowViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            // The view type is also the layout resource that was inflated, so it tells the header
            // apart from an item row.
            if (viewType == 2131558587) {
                titleText = null;
                subtitleText = null;
                authorText = null;
                thumbnail = null;
                badge = null;
                progressBar = null;
                overlay = null;
            } else {
                titleText = (TextView)itemView.findViewById(2131362875);
                subtitleText = (TextView)itemView.findViewById(2131362862);
                authorText = (TextView)itemView.findViewById(2131362844);
                thumbnail = (AsyncUrlImageView) itemView.findViewById(2131362349);
                badge = (ImageView)itemView.findViewById(2131362342);
                progressBar = itemView.findViewById(2131362629);
                overlay = itemView.findViewById(2131362863);
            }

        }
        @Override
        public String toString() {
            if (titleText == null) {
                return super.toString() + " '" + "ヘッダー" + "'";
            } else {
                return super.toString() + " '" + titleText.getText() + "'";
            }
        }

    }

    public ComicRowAdapter(List items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public synchronized void bindItem(final RowViewHolder holder, int position) {

        // Position 0 is the header row; items are offset by one.
        if (holder.getItemViewType() == 2131558587) {
            return;
        }
        // For example, position 3 binds items.get(2).
        final ComicBuyItem comic = (ComicBuyItem)items.get(position - 1);
        holder.item = comic;
        holder.titleText.setText(comic.getTitle());
        String author = comic.getAuthor();
        // context is set in onCreateViewHolder, which always runs for a holder before it is bound.
        holder.subtitleText.setText(TextUtils.isEmpty(author) ? context.getString(2131886329) : author);
        holder.authorText.setText(comic.getPrice());

        comic.bindThumbnail(holder.thumbnail, holder.badge, holder.progressBar);
        // The listener reads holder.item when the click happens, so after the row is rebound it
        // reports the newly bound item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.item);
                }
            }
        });
        // Both branches set the overlay, so a recycled row never keeps the overlay state of its
        // earlier item.
        if (comic.isPurchased()) {
            holder.overlay.setVisibility(View.VISIBLE);
        } else {
            holder.overlay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is passed straight to inflate as the layout resource.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        context = v.getContext().getApplicationContext();
        return new RowViewHolder(v, viewType);
    }

    @Override
    public int getItemCount() {
        // An empty list still gives 1, the header row alone; the list must not be null.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 2131558587;
        }
        return 2131558588;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem((RowViewHolder)holder, position);
    }
}
