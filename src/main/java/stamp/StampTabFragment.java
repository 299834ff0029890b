/*
 * Hosts the four stamp pages in a ViewPager2 with swiping turned off, driven by a TabController. A
 * tab tap calls onTabSelected, which moves the pager through selectTab and then scrolls every
 * ScrollToTopListener fragment to the top. Pager callbacks write the position shown back into the
 * controller and refresh its icons. The tab index is saved under "tab_index", restored in
 * onViewStateRestored and reapplied to the pager without animation in onStart.
 */
package stamp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.tabs.TabController;
import app.web.BaseFragment;
import jp.co.sylalio.conanportal.android.app.R;

public class StampTabFragment extends BaseFragment  implements TabController.TabListener {

    private TabController tabController;
    private ViewPager2 viewPager;
    private FragmentStateAdapter pagerAdapter;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab_index", tabController.getTabIndex());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewStateRestored, so a restored index is the page shown; false skips the
        // page animation.
        viewPager.setCurrentItem(tabController.getTabIndex(), false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;

        }
        // A bundle without the key gives 0, the first page.
        int tabIndex = savedInstanceState.getInt("tab_index");
        tabController.setTabIndex(tabIndex);
    }

    @Override
    public void onTabSelected(int tabIndex) {
        // After switching, every fragment from getParentFragmentManager().getFragments() that implements ScrollToTopListener
        // resets to the top, not only the selected page.
        selectTab(tabIndex);
        for(Fragment f: getParentFragmentManager().getFragments()) {
            if(f instanceof  ScrollToTopListener) {
                ((ScrollToTopListener)f).scrollToTop();
            }
        }
    }

    public interface ScrollToTopListener {
        public void scrollToTop();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.stamp_series_tabs;
    }

    @Override
    protected String getScreenName() {
        return getResources().getStringArray(R.array.funmo_stamp_tabs_group)[0];
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        tabController = new TabController(this);
        tabController.setup(rootView, savedInstanceState);

        // Pages are created on the parent fragment manager, which is where onTabSelected looks for
        // ScrollToTopListener fragments.
        pagerAdapter = new StampPagerAdapter(this.getParentFragmentManager(), getLifecycle());
        viewPager = (ViewPager2) rootView.findViewById(R.id.pager);
        // disable swiping
        viewPager.setUserInputEnabled(false);

        viewPager.setAdapter(pagerAdapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Also fires while the pager is still moving, so the tab highlight follows the
                // page in view before it settles.
                tabController.setTabIndex(position);
                tabController.refreshIcons();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabController.setTabIndex(position);
                tabController.refreshIcons();
            }
        });

    }
    public int getCurrentTab() {
        return tabController.getTabIndex();
    }
    /**
     * Sets the controller and the pager to the same index, with an instant jump.
     */
    public void selectTab(int index) {
        tabController.setTabIndex(index);
        viewPager.setCurrentItem(index, false);
    }


    // Adapter to ViewPager
    public class StampPagerAdapter extends FragmentStateAdapter {

        public StampPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment F = null;
            // Positions 0 to 3 map to the grid, the set list, the scene list and the base
            // StampListFragment; getItemCount limits positions to these four.
            switch (position) {
                case 0:
                    F = new StampGridFragment();
                    break;
                case 1:
                    F = new StampListFragment2();
                    break;
                case 2:
                    F = new StampSceneListFragment();
                    break;
                case 3:
                    F = new StampListFragment();
                    break;
            }
            return F;
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }
}
