/*
 * Lists purchasable stamp sets, either in a ListView with StampAdapter or in a RecyclerView with
 * VolumeAdapter, depending on the layout's root view. initView reuses sets already held or starts
 * loader 14, a StampPurchaseIndexApi. handleLoadResult filters errors, then posts applyLoadResult,
 * which stores the sets and passes their non-empty SKUs to launchPurchaseFlow. When purchases
 * update, onPurchaseFinished pairs each set with its stored purchase record and binds the list.
 * The scroll position is captured on pause and save, restored from saved state, and reapplied
 * after each rebind.
 */
package app.stamp2;

import app.api2.StampPurchaseIndexApi;
import app.comic.list.BaseComicAdapter;
import app.comic.list.VolumeAdapter;
import app.db.ConanStore;
import app.decoration.DrawableDivider;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.log.Logger2;
import app.stamp.StampSetThumbnail;
import app.web.PurchaseFragment;

import list.ListItem;
import app.api.ApiResultLoader;
import androidx.loader.content.Loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampListFragment extends PurchaseFragment implements AdapterView.OnItemClickListener, VolumeAdapter.VolumeClickListener {

	protected ListView listView = null;
	protected RecyclerView recyclerView = null;
	/**
	 * Scroll position of whichever list is in use; reapplied after every adapter is set.
	 */
	protected Parcelable scrollState = null;
	/**
	 * Null until a successful load; onPurchaseFinished passes it to buildStampItems, which
	 * iterates it.
	 */
	protected List<StampSetItem> stampSets = null;

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_stamp_list;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);

		// The root view decides the list type: a ListView or RecyclerView root is used directly,
		// and any other root must contain R.id.list as a ListView.
		if (rootView instanceof ListView) {
			listView = (ListView) rootView;
		} else if (rootView instanceof RecyclerView) {
			recyclerView = (RecyclerView) rootView;
		} else {
			listView = (ListView) rootView.findViewById(R.id.list);
		}

		if (savedInstanceState != null) {
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}

		// If the inherited loaded flag is set but no sets are held, the flag is cleared and the
		// reload passes connect_server as false; otherwise a load passes true.
		boolean connect_server = true;
		if (loaded && stampSets == null) {
			connect_server = false;
			loaded = false;
		}

		// With sets already held, the list is bound again without reloading.
		if (loaded && stampSets != null) {
			onPurchaseFinished();
		} else {
			loadStamps(connect_server);
		}
	}


	@Override
	protected void onPurchasesUpdated(boolean purchased) {
		super.onPurchasesUpdated(purchased);
		// Rebinds so each row's purchase record is read again from ConanStore.
		onPurchaseFinished();
	}

	@Override
	protected void onPurchaseFinished() {
		// A new adapter is built on every call, so rows always reflect the current sets and
		// purchases.
		if (listView != null) {
			listView.setOnItemClickListener(this);
			StampAdapter adapter = new StampAdapter(
					getContext(), buildStampItems(stampSets));

			listView.setAdapter(adapter);
			if (scrollState != null) {
				listView.onRestoreInstanceState(scrollState);
			}
		} else if (recyclerView != null) {

			Drawable divider = getResources().getDrawable(R.drawable.shape_divider_base, null);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
			layoutManager.setItemPrefetchEnabled(true);

			recyclerView.setLayoutManager(layoutManager);
			// The divider is added only once, since this method can run many times for the same
			// RecyclerView.
			if (recyclerView.getItemDecorationCount() == 0) {
				recyclerView.addItemDecoration(new DrawableDivider(divider));
			}
			recyclerView.setAdapter(new VolumeAdapter(getContext(), buildStampItems(stampSets), this));
			if (scrollState != null) {
				recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
			}
		}
	}

	/**
	 * Pairs each set with the stored purchase for its SKU, or null when the set has no SKU; the
	 * output keeps the input order and size. The store is opened for reading around the loop and
	 * closed afterward.
	 */
	List<StampSetThumbnail> buildStampItems(List<StampSetItem> items) {
		ConanStore store = new ConanStore(getContext());
		store.openReadable();
		ArrayList<StampSetThumbnail> stampItems = new ArrayList<>();
		for (StampSetItem stampSet : items) {

			PurchaseItem pur = null;
			if (stampSet.sku != null) {
				pur = store.getPurchase(stampSet.sku);
			}
			stampItems.add(new StampSetThumbnail(stampSet, pur));
		}

		store.close();
		return stampItems;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions past the loaded sets; the set id itself comes from the row's tag,
		// which bindStampView sets to the thumbnail.
		if (stampSets == null || position >= stampSets.size()) {
			return;
		}

		BuyActivity activity = (BuyActivity) getActivity();
		activity.showStampBuySet(((StampSetThumbnail) (view.getTag())).getId());
	}

	public void handleLoadResult(Loader result, Boolean connectServerSucceeded) {
		// Once loaded is set, further results are ignored.
		if (loaded) {
			return;
		}

		if (connectServerSucceeded) {
			Logger2.log("TaskLoader Succeed.");
		} else {
			Logger2.log("TaskLoader Failed.");
		}

		// handleLoaderResult may consume the result itself, in which case nothing else happens
		// here.
		if (handleLoaderResult(result)) {
			return;
		}

		if (result instanceof ApiResultLoader) {
			ApiResultLoader apiLoader = (ApiResultLoader) result;
			// A deleted account shows a non-cancelable close-only dialog and skips applying the
			// result.
			if (apiLoader.getErrorCode() == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
				MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
				builder.setTitle(R.string.dialog_title_message)
						.setMessage(getContext().getString(R.string.dialog_message_already_account_delete))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setType(DialogButtonType.TYPE_CLOSE)
						.setCancelable(false);
				builder.build().show(getFragmentManager(), "already_account_delete");
				return;
			}
		}

		final StampListFragment listFragment = this;
		// Applying the result is deferred through the handler, then the loader is destroyed by its
		// id.
		handler.post(() -> listFragment.applyLoadResult(result, connectServerSucceeded));

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		loaderManager.destroyLoader(result.getId());
	}

	/**
	 * referReal travels in the args bundle to onCreateLoader, which hands it to
	 * StampPurchaseIndexApi.
	 */
	protected void loadStamps(boolean referReal) {
		Bundle args = new Bundle();
		args.putBoolean("connect_server", referReal);
		super.startLoader(14, args);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (id == 14) {
			boolean referReal = args.getBoolean("connect_server");
			return new StampPurchaseIndexApi(getContext(), referReal);
		}

		// Any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		// The loader's result object is its success flag.
		handleLoadResult(loader, (Boolean) result);
	}

	@Override
	protected int getLoaderId() {
		return 14;
	}

	/**
	 * The loader must be the StampPurchaseIndexApi created for id 14. On success the sets are
	 * stored and their SKUs sent on; on failure purchasing and loading are reset and the API's
	 * error message is shown.
	 */
	private void applyLoadResult(Loader result, Boolean connectServerSucceeded) {
		StampPurchaseIndexApi api = (StampPurchaseIndexApi) result;
		if (connectServerSucceeded) {
			stampSets = api.getItems();
			collectSkus();
		} else {
			purchasing = false;
			setLoading(false);
			showMessage(api.getErrorMessage());
		}
	}

	/**
	 * Does nothing when no sets are loaded and skips null or empty SKUs; for example, sets with
	 * SKUs "a", null and "" give the list [a].
	 */
	protected void collectSkus() {
		ArrayList<String> skus = new ArrayList<String>();
		if (stampSets != null) {
			for (StampSetItem set : stampSets) {
				if (!TextUtils.isEmpty(set.sku)) {
					skus.add(set.sku);
				}
			}
			launchPurchaseFlow(skus);
		}
	}

	@Override
	protected String getScreenName() {
		return getString(R.string.screen_stamp_list);
	}

	@Override
	public void onVolumeClick(StampSetThumbnail volumeItem) {
		if (volumeItem == null) {
			return;
		}

		BuyActivity activity = (BuyActivity) getActivity();
		activity.showStampBuySet(volumeItem.getId());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A scroll state already captured by onPause or restore is kept over the live view's
		// state.
		if (scrollState == null) {
			saveScrollState();
		}

		if (scrollState != null) {
			outState.putParcelable("scroll_state", scrollState);
		}
	}

	/**
	 * Leaves scrollState unchanged when neither list exists or the RecyclerView has no layout
	 * manager.
	 */
	private void saveScrollState() {
		if (listView != null) {
			scrollState = listView.onSaveInstanceState();
		} else if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Read here and again in initView from the same key.
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollState();
	}

	/**
	 * Row adapter for the ListView path; every item must be a StampSetThumbnail.
	 */
	public class StampAdapter extends BaseComicAdapter {

		public StampAdapter(Context context, List items) {
			super(context, items);
		}

		@Override
		protected int getLayoutResId() {
			return R.layout.item_list_stamp;
		}

		@Override
		protected void bindView(View view, ListItem item) {
			bindStampView(view, (StampSetThumbnail) item);
		}

		protected void bindStampView(View view, StampSetThumbnail item) {
			TextView text_title = (TextView) view.findViewById(R.id.text_title);
			TextView text_description = (TextView) view.findViewById(R.id.text_description);
			TextView text_price = (TextView) view.findViewById(R.id.text_price);
			AsyncUrlImageView thumb = (AsyncUrlImageView) view.findViewById(R.id.thumb);
			ImageView thumb_new = (ImageView) view.findViewById(R.id.thumb_new);
			View progress = view.findViewById(R.id.thumb_progress);

			text_title.setText(item.getTitle());
			text_description.setText(item.getDetail());
			String price = item.getPrice();
			// Free sets show the free label even when a price exists; otherwise an empty or null
			// price shows the no-price label.
			if (item.isFree()) {
				text_price.setText(StampListFragment.this.getString(R.string.stamp_price_free));
			} else {
				text_price.setText(TextUtils.isEmpty(price) ? StampListFragment.this.getString(R.string.stamp_price_none) : price);
			}
			// Hidden first, then handed to bindThumbnail together with both image views.
			progress.setVisibility(View.INVISIBLE);
			item.bindThumbnail(thumb, thumb_new, progress);
			// The tag is what onItemClick reads to find the tapped set.
			view.setTag(item);

			View purchased = view.findViewById(R.id.volume_purchased);
			// The purchased badge is hidden with INVISIBLE and keeps its space, while the new
			// badge below uses GONE and collapses.
			if (item.isPurchased()) {
				purchased.setVisibility(View.VISIBLE);
			} else {
				purchased.setVisibility(View.INVISIBLE);
			}

			View newView = view.findViewById(R.id.volume_new);
			if (item.isNew()) {
				newView.setVisibility(View.VISIBLE);
			} else {
				newView.setVisibility(View.GONE);
			}
		}
	}
}
