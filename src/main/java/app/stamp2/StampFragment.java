/*
 * Base fragment for stamp purchase screens that can show an optional tab bar. When the arguments
 * carry a non-negative tab index, initView shows the menu and builds a TabController over the root
 * view. Otherwise the menu is hidden and the controller stays null, which makes the tab callback,
 * state saving and resume refresh do nothing. Picking a tab closes the host BuyActivity with
 * result code 109 and the chosen index in the extra stamp_tab_index.
 */
package app.stamp2;

import app.ui.tabs.TabController;
import app.web.PurchaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import freestamp.StampFreeGetDialog;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;

public abstract class StampFragment extends PurchaseFragment implements TabController.TabListener {

	public static final String KEY_TAB_INDEX = "tab_index";

	private TabController tabController = null;

	void showStampFreeGetDialog() {
		StampFreeGetDialog dialog = new StampFreeGetDialog();
		// Registers this fragment as the dialog's target under request code 300.
		dialog.setTargetFragment(this, 300);
		dialog.show(getFragmentManager(), "StampFreeGetDialog");
	}

	@Override
	public void onTabSelected(int index) {
		if (tabController == null) {
			return;
		}

		BuyActivity activity = (BuyActivity) getActivity();
		if (activity == null) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("stamp_tab_index", index);
		activity.finishWithResult(109, intent);
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);
		// A missing key yields -1, which selects the no-tabs branch below.
		int tabIndex = getArguments().getInt(KEY_TAB_INDEX, -1);
		View menu = rootView.findViewById(R.id.menu);

		if (tabIndex >= 0) {
			menu.setVisibility(View.VISIBLE);
			tabController = new TabController(this);
			tabController.setup(rootView, savedInstanceState);
			tabController.setTabIndex(tabIndex);
		} else {
			menu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (tabController != null) {
			// Saved under the same key initView reads, though initView reads it from the arguments
			// rather than from saved state.
			outState.putInt(KEY_TAB_INDEX, tabController.getTabIndex());
		}
	}

	public static void putTabIndex(Bundle args, int tabIndex) {
		args.putInt(KEY_TAB_INDEX, tabIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (tabController == null) {
			return;
		}

		// Re-applies the stored index before refreshing the icons each time the fragment resumes.
		tabController.setTabIndex(tabController.getTabIndex());
		tabController.refreshIcons();
	}


}
