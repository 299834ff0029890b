/*
 * Shows StampDataManager's sorted stamp list as a grid and sends taps either to stamp selection or
 * to the buy screen. The grid's scroll state is captured in onPause or onSaveInstanceState and
 * carried through the bundle under "scroll_state". It is reapplied after each delayed reload while
 * it is non-null; resetScroll and scrollToTop clear it so the next reload starts at the top.
 * initView registers with StampActivity so that onStampDataRefresh runs reloadStamps, and
 * onDestroy unregisters it.
 */
package stamp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import app.base.BaseFragment;
import app.log.Logger2;
import app.stamp.StampDataManager;
import app.stamp.StampThumbnailItem;
import bookshelf.adapter.ComicShelfAdapter;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;

public class StampGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		StampActivity.RefreshListener, StampTabFragment.ScrollToTopListener {
	GridView gridView;
	ComicShelfAdapter adapter = null;
	/**
	 * Raw list that onItemClick indexes by grid position; each reload replaces it with the list
	 * handed to the adapter, so a tap position points at the item shown there.
	 */
	List stamps;
	/** 次回にリプレイする際に、先頭に戻すかどうか */
	public static boolean resetScroll =false;
	/** スクロール位置/状態の保持 */
	Parcelable scrollState = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the live grid only when no state is held yet, so a state already taken in onPause
		// or restored from the bundle is passed on unchanged.
		if(scrollState == null && gridView != null) {
			scrollState = gridView.onSaveInstanceState();
		}
		if(scrollState != null) {
			outState.putParcelable("scroll_state", scrollState);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.stamp_series_grid;
	}
	@Override
	protected String getScreenName() {
		return getResources().getStringArray(R.array.funmo_stamp_tabs)[0];
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);
		if (savedInstanceState != null) {
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}
		// Static flag shared by every instance: when true, the restored position is dropped and
		// the flag is consumed, so only the next grid built starts at the top.
		if(resetScroll) {
			scrollState = null;
			resetScroll = false;
		}
		gridView = (GridView)rootView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);

		((StampActivity) getActivity()).addListener(this);
		reloadStamps();

	}

	@Override
	public void onDestroy() {
		((StampActivity) getActivity()).removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStampDataRefresh() {
		Logger2.log(this.getClass().getSimpleName() + ":onStampDataRefresh");
		reloadStamps();
	}

	/**
	 * Runs on the main looper 5 ms later. The first run builds the adapter and stops if getActivity() is
	 * null by then. Later runs swap the items into the same adapter.
	 */
	protected void reloadStamps() {
		Handler hdr = new Handler(Looper.getMainLooper());
		hdr.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(null == adapter) {
					stamps = StampDataManager.getInstance().getSortedStampList();

					if(getActivity() == null)
						return;

					adapter = new ComicShelfAdapter(getActivity().getLayoutInflater(), stamps);
					gridView.setAdapter(adapter);
				} else {
					// The existing adapter keeps its instance and only gets the new items, so the
					// grid is not handed a new adapter on a refresh.
					stamps = StampDataManager.getInstance().getSortedStampList();
					adapter.setItems(stamps);
					adapter.notifyDataSetChanged();
				}
				// Applied after the adapter has its items so the restored position refers to the
				// new rows; while scrollState stays non-null, every refresh returns to the last
				// captured position.
				if(scrollState != null) {
					gridView.onRestoreInstanceState(scrollState);
				}
			}
		}, 0x05L);
	}
	@Override
	public void scrollToTop() {
		// Clearing scrollState as well keeps a later reload from restoring the old position over
		// this jump to item 0.
		gridView.setSelection(0);
		resetScroll = false;
		scrollState = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Ignores taps outside the loaded list, for example while stamps is still null before the
		// first delayed reload has run.
		if(null == stamps || position >= stamps.size())
			return;
		StampThumbnailItem item = (StampThumbnailItem)stamps.get(position);
		StampActivity pv = (StampActivity)getActivity();
		// Free or purchased stamps are selected by their own id; any other stamp opens the buy
		// screen for its parent id.
		if(item.isFree() || item.isPurchased()) {
			pv.onStampSelected(item.getId());
		}
		else {
			pv.openBuy(item.getParentId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause; because it is now non-null, onSaveInstanceState reuses it and the
		// next reload restores it.
		scrollState = gridView.onSaveInstanceState();
	}
}
