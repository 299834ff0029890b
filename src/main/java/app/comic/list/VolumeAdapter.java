/*
 * Drives a RecyclerView of StampSetThumbnail volumes below one header row, mapping position 0 to
 * the header view type and each position p to item p-1. onCreateViewHolder inflates the view type
 * itself as the layout and stores the application context in place of the one passed to the
 * constructor. bindViewHolder uses that context for the free label and for the fallback price
 * text. Each bound row sets the title, detail, price label, thumbnail, purchased overlay and
 * new-item icon, and passes clicks to the VolumeClickListener with the holder's current volume.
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

import app.stamp.StampSetThumbnail;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

public class VolumeAdapter extends RecyclerView.Adapter {
    Context context;
    private final VolumeClickListener listener;
    List items;

    public interface VolumeClickListener {
        void onVolumeClick(StampSetThumbnail volume);
    }

    public class VolumeViewHolder extends RecyclerView.ViewHolder {
        public StampSetThumbnail volume;
        public final TextView titleText;
        public final TextView subtitleText;
        public final TextView authorText;
        public final AsyncUrlImageView thumbnail;
        public final ImageView badge;
        public final View progressBar;
        public final View overlay;
        public final View itemView;
        public final View icon;

        /**
         * The header view type leaves every view field null, so header holders must never reach
         * the binding code past the header check.
         */
        public VolumeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            if (viewType == 2131558590) {
                titleText = null;
                subtitleText = null;
                authorText = null;
                thumbnail = null;
                badge = null;
                progressBar = null;
                this.icon = null;
                overlay = null;
            } else {
                titleText = (TextView)itemView.findViewById(2131362875);
                subtitleText = (TextView)itemView.findViewById(2131362862);
                authorText = (TextView)itemView.findViewById(2131362844);
                thumbnail = (AsyncUrlImageView) itemView.findViewById(2131362349);
                badge = (ImageView)itemView.findViewById(2131362342);
                progressBar = itemView.findViewById(2131362629);
                overlay = itemView.findViewById(2131362863);
                icon = itemView.findViewById(2131362341);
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

    public VolumeAdapter(Context context, List items, VolumeClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public synchronized void bindViewHolder(final VolumeViewHolder holder, int position) {
        // Position 0 is the header row; items are offset by one.
        if (holder.getItemViewType() == 2131558590) {
            return;
        }
        // For example, position 1 binds items.get(0), the first volume.
        final StampSetThumbnail volume = (StampSetThumbnail)items.get(position - 1);
        holder.volume = volume;
        holder.titleText.setText(volume.getTitle());
        holder.authorText.setText(volume.getDetail());
        String price = volume.getPrice();
        // Free volumes show the free label even when they carry a price; otherwise an empty or
        // null price falls back to a fixed string resource.
        if (volume.isFree()) {
            holder.subtitleText.setText(context.getResources().getString(2131886636));
        } else {
            holder.subtitleText.setText(TextUtils.isEmpty(price) ? context.getResources().getString(2131886329) : price);
        }
        // This view is passed to bindThumbnail. It is hidden here first so a recycled row starts
        // from a known state.
        holder.progressBar.setVisibility(View.INVISIBLE);
        volume.bindThumbnail(holder.thumbnail, holder.badge, holder.progressBar);
        // A new listener is set on every bind, and it reads holder.volume when the click happens,
        // so it reports the volume currently bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVolumeClick(holder.volume);
                }
            }
        });
        // Both branches set visibility, so recycled rows are reset; the overlay stays INVISIBLE
        // and keeps its space.
        if (volume.isPurchased()) {
            holder.overlay.setVisibility(View.VISIBLE);
        } else {
            holder.overlay.setVisibility(View.INVISIBLE);
        }
        // The new icon uses GONE instead, so it takes no space when hidden.
        if (volume.isNew()) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public VolumeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is passed straight to inflate as the layout resource.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        context = v.getContext().getApplicationContext();
        return new VolumeViewHolder(v, viewType);
    }

    @Override
    public int getItemCount() {
        // An empty list still gives 1, the header row alone; the list must not be null.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 2131558590;
        }
        return 2131558592;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VolumeViewHolder)holder, position);
    }
}
