/*
 * Shows a list of AnimDataBinder items in a RecyclerView, one comic_row layout per item.
 * getItemViewType returns that layout resource id and onCreateViewHolder inflates whatever id it
 * receives, so the view type doubles as the layout to inflate. onBindViewHolder passes each row to
 * bindItem. bindItem lets the item draw its images into the holder's views, fills the title and
 * subtitle, and wires a click that reports the holder's current item to the ItemClickListener.
 */
package app.comics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.stamp.AnimDataBinder;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;

// Adapter connecting data to a RecyclerView
public class ComicAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The adapter keeps the caller's list itself, so changes to that list show up in the next
     * count or bind.
     */
    private final List items;
    private final ItemClickListener clickListener;


    public interface ItemClickListener {
        void onItemClick(AnimDataBinder item);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;

        public final AsyncUrlImageView thumbnail;
        public final ImageView badge;
        public final View divider;
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView detailView;
        public final TextView dateView;
        public final View separator;

        /**
         * This is reassigned on every bind, so it names the item the recycled row currently shows.
         */
        public AnimDataBinder item;


        public ViewHolder(final View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.thumbnail = (AsyncUrlImageView) itemView.findViewById(R.id.img);
            this.badge = (ImageView) itemView.findViewById(R.id.badge);
            this.divider = itemView.findViewById(R.id.divider);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            this.detailView = (TextView) itemView.findViewById(R.id.detail_text);
            this.dateView = (TextView) itemView.findViewById(R.id.date_text);
            this.separator = itemView.findViewById(R.id.separator);
        }

        @Override
        public String toString() {
            // A holder without a title view prints the header label instead of title text.
            return super.toString()
                + (this.titleView == null ? " '" + "ヘッダー" + "'" : " '" + this.titleView.getText() + "'");
        }
    }


    public ComicAdapter(List<AnimDataBinder> itemList, ItemClickListener listener) {
        items = itemList;
        clickListener = listener;
    }


    public synchronized void bindItem(final ViewHolder holder, int position) {
        // position must be within items, or List.get throws.
        AnimDataBinder item = (AnimDataBinder)items.get(position);
        holder.item = item;

        item.bindImages(holder.thumbnail, holder.badge, holder.divider);

        holder.titleView.setText(item.getTitle());
        holder.titleView.setVisibility(View.VISIBLE);

        if (item.getSubtitle() != null) {
            holder.subtitleView.setText(item.getSubtitle());
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE, unlike GONE, still takes up layout space, so the row keeps room for the
            // subtitle.
            holder.subtitleView.setVisibility(View.INVISIBLE);
        }

        // Each bind sets a new listener. It reads holder.item when clicked rather than the local
        // item, so the click stays correct after the holder is rebound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.item);
                }
            }
        });
    }

    // Get the size of the dataset
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Inflate the row layout and wrap it in a holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id from getItemViewType. attachToRoot is false because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        /*
        * Return a new holder instance.
        *
        * The returned ViewHolder will have its itemView set to `view'.
        */
        this.context = view.getContext().getApplicationContext();
        return new ComicAdapter.ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so all holders are interchangeable when recycled.
        return R.layout.comic_row;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int	position) {
        bindItem((ViewHolder) holder, position);
    }

}
