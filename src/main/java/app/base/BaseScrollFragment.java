package app.base;

import android.os.Bundle;

import app.ui.tabs.TabController;

/**
 * A stamp screen opened over the collection tabs, with the tab bar that leads back to them.
 */
public abstract class BaseScrollFragment extends BaseFragment implements TabController.TabListener {

    protected TabController tabController;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tabController = new TabController(this);
        tabController.setup(rootView, savedInstanceState);
    }

    @Override
    public void onTabSelected(int page) {
    }
}
