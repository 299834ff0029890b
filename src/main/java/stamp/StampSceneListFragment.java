/*
 * Lists stamp scenes from StampDataManager in the third tab, each wrapped in a StampSceneThumbnail
 * and drawn by the inner StampSceneAdapter; a tap opens the scene through
 * StampActivity.showStampScene. reloadItems runs at once in initView and again on each activity
 * refresh, and it rebuilds the rows into the one adapter. Scroll state is captured on pause or
 * save and kept under "scroll_state". resetScroll or scrollToTop clears it. It is applied after
 * every reload, and the list is put at the top when no state is held.
 */
package stamp;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.base.BaseFragment;
import app.comic.list.BaseComicAdapter;
import list.ListItem;
import app.stamp.StampDataManager;
import app.stamp.StampSceneThumbnail;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;

public class StampSceneListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		StampActivity.RefreshListener, StampTabFragment.ScrollToTopListener {
	ListView listView;
	StampSceneAdapter adapter = null;
	List stamps;
	/** 次回にリプレイする際に、先頭に戻すかどうか */
	public static boolean resetScroll =false;
	/** スクロール位置/状態の保持 */
	Parcelable scrollState = null;	
	
	/**
	 * Also replaces the stamps field that onItemClick indexes, so rows and tap positions come from
	 * the same scene list. With no list from the manager it returns null, and stamps stays null so
	 * taps are ignored.
	 */
	private List buildItems() {
		stamps = StampDataManager.getInstance().getSceneList();
		
		if(stamps == null)
			return null;
		
		// One thumbnail per scene, in order, so row n wraps element n of stamps.
		List items = new ArrayList(stamps.size());
		for(Iterator it = stamps.iterator(); it.hasNext(); ) {
			StampSceneItem scene = (StampSceneItem)it.next();
			items.add(new StampSceneThumbnail(scene));
		}
		return items;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the live list only when no state is held yet, so a state taken in onPause or
		// restored from the bundle is saved as is.
		if(scrollState == null && listView != null) {
			scrollState = listView.onSaveInstanceState();
		}
		if(scrollState != null) {
			outState.putParcelable("scroll_state", scrollState);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.stamp_series_list;
	}
	@Override
	protected String getScreenName() {
		return getResources().getStringArray(R.array.funmo_stamp_tabs)[2];
	}
	
	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);
		if (savedInstanceState != null) {
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}
		if(resetScroll) {
			scrollState = null;
			resetScroll = false;
		}
		listView = (ListView)rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(this);


		((StampActivity) getActivity()).addListener(this);
		reloadItems();

	}

	@Override
	public void onDestroy() {
		((StampActivity) getActivity()).removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStampDataRefresh() {
		// Reloads on every refresh. Once a scene list is shown, its current position is kept.
		if(stamps != null) {
			scrollState = listView.onSaveInstanceState();
		}
		reloadItems();
	}
	
	protected void reloadItems() {
		// The first call creates the adapter with whatever buildItems returned; later calls swap
		// the new items into the same adapter.
		if(null == adapter) {
			adapter = new StampSceneAdapter(getActivity(), buildItems());
			listView.setAdapter(adapter);
		}
		else{
			adapter.setItems(buildItems());
			adapter.notifyDataSetChanged();
		}
		// With no state held, the list is put at the top explicitly, so a reload after scrollToTop
		// or a reset does not keep the previous position.
		if(scrollState != null) {
			listView.onRestoreInstanceState(scrollState);		
		}
		else {
			listView.setSelectionFromTop(0, 0);
		}

	}
	@Override
	public void scrollToTop() {
		listView.setSelectionFromTop(0, 0);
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
		if(stamps == null || position >= stamps.size())
			return;
		StampSceneItem item = (StampSceneItem)stamps.get(position);
		((StampActivity)getActivity()).showStampScene(item);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		scrollState = listView.onSaveInstanceState();
	}
	
	public class StampSceneAdapter extends BaseComicAdapter {
		public StampSceneAdapter(Context ctx, List items) {
			super(ctx, items);
		}
		@Override
		protected int getLayoutResId() {
			return R.layout.stamp_scene_thumbnail;
		}
		@Override
		protected void bindView(View rowView, ListItem item) {
			// The cast relies on every row being a StampSceneThumbnail, as buildItems produces.
			bindStampScene(rowView, (StampSceneThumbnail)item);
		}

		protected void bindStampScene(View rowView, StampSceneThumbnail item) {
			TextView titleTv = (TextView)rowView.findViewById(R.id.titleTv);	
			AsyncUrlImageView imageView = (AsyncUrlImageView)rowView.findViewById(R.id.thumbnailIv);
			ImageView buyIv = (ImageView)rowView.findViewById(R.id.buyIv);
			View progressPanel = rowView.findViewById(R.id.progressPanel);
			
			titleTv.setText(item.getTitle());

			// Hidden before binding because row views can be reused; bindThumbnail then receives
			// the panel together with the image and buy icon.
			progressPanel.setVisibility(View.INVISIBLE);

			item.bindThumbnail(imageView, buyIv, progressPanel);
			rowView.setTag(item);	
		}
	}
}
