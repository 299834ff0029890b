/*
 * Tracks which of four icon tabs is selected and turns tab clicks into index callbacks. setup must
 * run first to bind the four ImageViews and restore the saved index; refreshIcons then shows the
 * selected icon for tabIndex and the unselected icon for the others. onClick only reports the new
 * index and sets a static flag on the matching fragment class; it does not change tabIndex, so the
 * highlight moves only when setTabIndex and refreshIcons are called.
 */
package app.ui.tabs;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import jp.co.obraria.android.comicviewer.R;
import stamp.StampGridFragment;
import stamp.StampListFragment;
import stamp.StampListFragment2;
import stamp.StampSceneListFragment;

public class TabController
	implements View.OnClickListener
{
	/**
	 * Indexed by tab position 0 to 3, matching the order of tabViews in setup.
	 */
	public static final int[] SELECTED_ICONS = new int[] {
		R.drawable.tab_stamp_a, R.drawable.tab_line_a,
		R.drawable.tab_scene_a, R.drawable.tab_free_a };
	public static final int[] UNSELECTED_ICONS = new int[] {
		R.drawable.tab_stamp, R.drawable.tab_line,
		R.drawable.tab_scene, R.drawable.tab_free };

	public interface TabListener {
		void onTabSelected(int index);
	}
	
	private int tabIndex = 0;
	
	private TabListener listener;
	private ImageView[] tabViews;

	public TabController(TabListener listener) {
		this.listener = listener;
	}
	
	public int getTabIndex() {
		return tabIndex;
	}

	public void setup(View v, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Bundle.getInt yields 0 when tab_index is absent.
			tabIndex = savedInstanceState.getInt("tab_index");
		}
		tabViews = new ImageView[4];
		tabViews[0] = (ImageView)v.findViewById(R.id.tab_stamp);
		tabViews[1] = (ImageView)v.findViewById(R.id.tab_line);
		tabViews[2] = (ImageView)v.findViewById(R.id.tab_scene);
		tabViews[3] = (ImageView)v.findViewById(R.id.tab_free);
		for (int i = 0; i < 4; i++) {
			tabViews[i].setOnClickListener(this);
		}
	}

	public void refreshIcons() {
		for (int i = 0; i < 4; i++) {
			if (i == tabIndex) {
				tabViews[i].setImageResource(SELECTED_ICONS[i]);
			} else {
				tabViews[i].setImageResource(UNSELECTED_ICONS[i]);
			}
		}
	}

	public void setTabIndex(int index) {
		this.tabIndex = index;
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			return;
		}

		// An unrecognised view id falls through to default and reports tab 0.
		int newIndex = 0;
		int id = v.getId();
		switch (id) {
		case R.id.tab_stamp:
			newIndex = 0;
			StampGridFragment.resetScroll = true;
			break;
		case R.id.tab_line:
			newIndex = 1;
			StampListFragment2.resetScroll = true;
			break;
		case R.id.tab_scene:
			newIndex = 2;
			StampSceneListFragment.resetScroll = true;
			break;
		case R.id.tab_free:
			newIndex = 3;
			StampListFragment.skipRestore = true;
			break;
		default:
			break;
		}
		
		listener.onTabSelected(newIndex);
	}
}
