/*
 * Shows ComicBuyItem entries in a RecyclerView for selection, highlighting selected items and
 * overlaying purchased ones. Each holder keeps the item it last bound and handles its own clicks.
 * Purchased items are ignored, an unselected item is marked selected and highlighted before the
 * shared onClick callback receives it, and an already selected item goes to the callback
 * unchanged. deselectItem only clears the flag on matching list entries and redraws nothing, so
 * rows must be refreshed before the highlight goes away.
 */
package app.comic.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

import app.log.Logger2;
import app.stamp.ComicBuyItem;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import kotlin.jvm.functions.Function1;

public final class ComicSelectAdapter extends RecyclerView.Adapter {
	private final Function1 onClick;
	private final List<ComicBuyItem> dataSet;

	public static final class SelectViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;

		private final ProgressBar progressBar;

		private AsyncUrlImageView thumbnail;

		private final ImageView badge;

		private final TextView authorText;

		private final FrameLayout overlay;

		private RelativeLayout background;

		private ComicBuyItem comicItem;

		private final Function1 onClick;

		public SelectViewHolder(View view, Function1 onClick) {
			super(view);
			this.onClick = onClick;
			this.titleView = view.findViewById(2131362875);
			this.progressBar = view.findViewById(2131362629);
			this.thumbnail = view.findViewById(2131362349);
			this.badge = view.findViewById(2131362342);
			this.overlay = view.findViewById(2131362903);
			this.authorText = view.findViewById(2131362902);
			this.background = view.findViewById(2131362099);
			// Color.alpha(0) evaluates to 0, a fully transparent color, so the background starts
			// clear.
			if (this.background != null) {
				this.background.setBackgroundColor(Color.alpha(0));
			}
			final SelectViewHolder holder = this;
			// The listener is set once per holder and reads comicItem when the click happens, so
			// it follows every rebind.
			view.setOnClickListener(v -> handleClick(holder, v));
		}

		public final void bind(ComicBuyItem comicItem) {
			this.comicItem = comicItem;
			if (this.titleView != null) {
				this.titleView.setText(comicItem.getTitle());
			}
			comicItem.bindThumbnail(this.thumbnail, this.badge, this.progressBar);
			// Overlay and background are reset before the item's state is applied, because holders
			// are reused for other items.
			if (this.overlay != null) {
				this.overlay.setVisibility(View.INVISIBLE);
			}
			if (this.background != null) {
				this.background.setBackgroundColor(Color.alpha(0));
			}
			if (comicItem.isPurchased()) {
				if (this.overlay != null) {
					this.overlay.setVisibility(View.VISIBLE);
				}
			}
			if (comicItem.isSelected()) {
				if (this.background != null) {
					// An opaque highlight, the same color handleClick applies when an item is
					// selected.
					this.background.setBackgroundColor(Color.argb(255, 0, 204, 255));
				}
			}
		}
		private static final void handleClick(SelectViewHolder holder, View view) {
			ComicBuyItem item = holder.comicItem;
			if (item != null) {
				Logger2.logd("currentComicItemController : id = " + item.getId() + " , isPurcahsed = " + item.isPurchased());
				// Purchased items can't be selected, and the callback is not called for them.
				if (item.isPurchased()) {
					Logger2.logd("既に購入済み。選択を許容しない");
					return;
				} else {
					// A click on an item that is already selected does not deselect it here; the
					// callback receives it still selected.
					if (!item.isSelected()) {
						item.setSelected(true);
						if (holder.comicItem != null) {
							holder.comicItem.setSelected(true);
						}
						if (holder.background != null) {
							holder.background.setBackgroundColor(Color.argb(255, 0, 204, 255));
						}
						holder.onClick.invoke(item);
					} else {
						holder.onClick.invoke(item);
					}
				}
			}
		}
	}
	public ComicSelectAdapter(List<ComicBuyItem> dataSet, Function1 onClick) {
		super();
		this.dataSet = dataSet;
		this.onClick = onClick;
	}

	@Override
	public int getItemCount() {
		return this.dataSet.size();
	}

	/**
	 * Called by the generic override below after the cast.
	 */
	public void onBindViewHolder(SelectViewHolder holder, int position) {
		holder.bind(this.dataSet.get(position));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindViewHolder((SelectViewHolder) holder, position);
	}

	@Override
	public SelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(2131558580, parent, false);
		return new SelectViewHolder(view, this.onClick);
	}

	/**
	 * Every entry whose id matches is cleared, not only the first one.
	 */
	public final void deselectItem(ComicBuyItem deleteComicItem) {
		Iterator iterator = this.dataSet.iterator();
		while (iterator.hasNext()) {
			ComicBuyItem next = (ComicBuyItem) iterator.next();
			if (next.getId() == deleteComicItem.getId()) {
				next.setSelected(false);
			}
		}
	}

}
