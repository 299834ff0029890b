/*
 * Shows one stamp scene whose id arrives in the arguments under "id": a header with the scene
 * title and image above a grid of the scene's stamps, each paired with its stamp set. loadScene
 * looks up the scene, fills the header at once and posts the grid setup 5 ms later. That step then
 * posts a further 1 ms step that restores the ScrollView's vertical offset. The offset is an int
 * in scrollY, read on pause and save and stored in the bundle under "scroll_state". Tab taps leave
 * this screen first.
 */
package stamp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.base.BaseScrollFragment;
import app.log.Logger2;
import app.stamp.StampDataManager;
import app.stamp.StampSceneThumbnail;
import app.stamp.StampThumbnailItem;
import bookshelf.adapter.ComicShelfAdapter;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampSetDetailFragment extends BaseScrollFragment implements AdapterView.OnItemClickListener, StampActivity.RefreshListener {

	GridView gridView;
	ScrollView scrollView;
	ComicShelfAdapter adapter = null;
	int scrollY = 0;
	
	List items;
	/**
	 * Scene id taken from the "id" argument that newInstance stores.
	 */
	int setId;
	StampSceneThumbnail sceneItem;

	private List buildItems() {
		// items is reassigned only when the scene has contents; with none, the previous items are
		// returned and stay what onItemClick indexes.
		List stamps = sceneItem.getContents();

		if(stamps != null) {
			items = new ArrayList(stamps.size());
			for(Iterator it = stamps.iterator(); it.hasNext(); ) {
				StampItem item = (StampItem)it.next();
				// Each stamp's set is looked up by its parent_id so the thumbnail can carry the
				// set together with the stamp.
				StampSetItem ss = StampDataManager.getInstance().findStampSet(item.parent_id);
				
				items.add(new StampThumbnailItem(item, ss));
			}
		}
		return items;
	}

	
	public static StampSetDetailFragment newInstance(int stampId) {
		StampSetDetailFragment scene = new StampSetDetailFragment();
		Bundle args = new Bundle();
		args.putInt("id", stampId);
		// 2 is the position of StampSceneListFragment in StampTabFragment's pager.
		args.putInt("tab_index", 2);
		
		scene.setArguments(args);

		return scene;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(scrollView != null) {
			scrollY = scrollView.getScrollY();
		}
		// Written even when the view is gone; scrollY then holds the value last read in onPause or
		// restored from the bundle.
		outState.putInt("scroll_state", scrollY);
	}
	
	@Override
	public void onTabSelected(int page) {
		// Leaves this detail first, then passes the page to the StampTabFragment from
		// the activity's fragment tagged "StampMainFragment", if there is one.
		StampActivity pv = (StampActivity) getActivity();
		pv.onBackPressed();
		Fragment f = pv.getSupportFragmentManager().findFragmentByTag("StampMainFragment");
		if(f instanceof StampTabFragment) {
			StampTabFragment ssf = (StampTabFragment) f;
			ssf.onTabSelected(page);
		}
	}
	@Override
	protected int getLayoutId() {
		return R.layout.stamp_detail;
	}
	@Override
	protected String getScreenName() {
		return getString(R.string.tab_title_stamp);
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);
		if (savedInstanceState != null) {
			scrollY = savedInstanceState.getInt("scroll_state");
		}
		scrollView = (ScrollView)rootView.findViewById(R.id.detail_panel);
		gridView = (GridView)rootView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		setId = getArguments().getInt("id");

		((StampActivity) getActivity()).addListener(this);
		
		loadScene();


	}
	@Override
	public void onStampDataRefresh() {
		Logger2.log(this.getClass().getSimpleName() + ":onStampDataRefresh");
		// Dropping the adapter makes the posted step rebuild the items and create a new adapter,
		// because the else branch only notifies and would keep the old items.
		adapter = null;
		loadScene();
	}
	protected void loadScene() {
		StampDataManager sdm = StampDataManager.getInstance();
		StampSceneItem item = sdm.findScene(setId);
		// An unknown scene id returns before anything is posted, so neither the header nor the
		// grid changes.
		if(item == null)
			return;
		
		sceneItem = new StampSceneThumbnail(item);
		Handler hdr = new Handler(Looper.getMainLooper());
		hdr.postDelayed(new Runnable() {
			public void run() {
				if(null == adapter) {

					if(getActivity() == null)
						return;
					adapter = new ComicShelfAdapter(getActivity().getLayoutInflater(), buildItems());
					gridView.setAdapter(adapter);
				}
				else {
					adapter.notifyDataSetChanged();
				}
				// Queued after the grid receives its adapter, so the stored offset is set after
				// that change rather than before it.
				rootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						rootView.invalidate();
						scrollView.setScrollY(scrollY);
						
					}
				}, 1L);

			}
		}, 5L);
		// The header is filled right away, before the posted grid step runs.
		TextView titleTv = (TextView)rootView.findViewById(R.id.headerTitleTv);	
		titleTv.setText(sceneItem.getTitle());
		AsyncUrlImageView headerImage = (AsyncUrlImageView)rootView.findViewById(R.id.headerImage);
		View headerPanel = rootView.findViewById(R.id.progressPanel);
		sceneItem.bindHeader(headerImage, titleTv, headerPanel);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			scrollY =  savedInstanceState.getInt("scroll_state");
		} 
	}
	@Override
	public void onDestroy() {
		((StampActivity) getActivity()).removeListener(this);

		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		if(null == items || position >= items.size())
			return;
		StampThumbnailItem item = (StampThumbnailItem)items.get(position);
		StampActivity pv = (StampActivity)getActivity();
		// Purchased or free stamps are selected by their own id; any other stamp opens the buy
		// screen for its parent set.
		if(item.isPurchased() || item.isFree()) {
			pv.onStampSelected(item.getId());
		}
		else {
			pv.openBuy(item.getParentId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Kept so that a later save or a reload started by a refresh uses the position held at
		// pause.
		scrollY = scrollView.getScrollY();
	}
}
