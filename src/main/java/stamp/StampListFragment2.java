/*
 * Lists stamp sets from StampDataManager in the second tab, using the StampListFragment base, and
 * opens the buy screen for the tapped set. It registers with StampActivity before the base
 * initView runs and unregisters in onDestroy. A refresh either loads the sets for the first time
 * or goes through onPurchaseFinished, where a true resetScroll drops the saved scroll state once.
 */
package stamp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger2;
import app.stamp.StampDataManager;
import app.stamp.StampSetThumbnail;
import app.stamp2.StampListFragment;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;

public class StampListFragment2 extends StampListFragment implements StampActivity.RefreshListener, StampTabFragment.ScrollToTopListener {
	/** 次回にリプレイする際に、先頭に戻すかどうか */
	public static boolean resetScroll = false;

	@Override
	protected int getLayoutResId() {
		return R.layout.stamp_series_list;
	}
	@Override
	protected String getScreenName() {
		return getResources().getStringArray(R.array.funmo_stamp_tabs)[1];
	}
	@Override
	protected void initView(Bundle savedInstanceState) {
		((StampActivity)getActivity()).addListener(this);
		super.initView(savedInstanceState);
	}
	@Override
	public void onStampDataRefresh() {
		Logger2.log(this.getClass().getSimpleName() + ":onStampDataRefresh");

		// A null stampSets means nothing has been loaded yet, so this does the same work as
		// loadStamps; otherwise the loaded list is handled through onPurchaseFinished.
		if(stampSets == null) {
			stampSets = StampDataManager.getInstance().getStampSets();
			collectSkus();
		}
		else {
			onPurchaseFinished();
		}
	}

	@Override
	protected int getLoaderId() {
		return 0;
	}
	@Override
	public void scrollToTop() {
		// Uses whichever of listView or recyclerView the base class has set up; if neither exists,
		// only the saved state is cleared.
		if(listView != null) {
			listView.setSelectionFromTop(0, 0);
		}
		else {
			RecyclerView rv = recyclerView;
			if(rv != null &&  rv.getLayoutManager() != null) {
				rv.getLayoutManager().scrollToPosition(0);
			}
		}
		
		scrollState = null;
		resetScroll = false;

	}

	@Override
	protected void onPurchaseFinished() {

		if(resetScroll) {
			scrollState = null;
			resetScroll = false;
		}
		super.onPurchaseFinished();

	}
	@Override
	public void onDestroy() {
		((StampActivity)getActivity()).removeListener(this);

		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		if(stampSets == null || position >= stampSets.size())
			return;
		// The set id comes from the row view's tag rather than from stampSets, so every row's tag
		// must hold a StampSetThumbnail.
		StampSetThumbnail st = (StampSetThumbnail)view.getTag();
		((StampActivity)getActivity()).openBuy(st.getId());
	}
	@Override
	protected void loadStamps(boolean refresh) {
		stampSets = StampDataManager.getInstance().getStampSets();
		collectSkus();

	}

}
