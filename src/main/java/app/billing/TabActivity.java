/*
 * Base screen with a back-arrow toolbar and a bottom navigation bar whose taps close the screen
 * and hand a tab choice back to the caller. The starting tab index comes from the launching
 * intent's tab_index extra and defaults to 0. Picking a tab, or calling finishWithTab, finishes
 * with result code 107 and an intent carrying tab_index; finishWithCancel finishes with 105.
 * handleResult passes a 107 result from a child screen on unchanged, so a tab choice can unwind
 * through several such screens.
 */
package app.billing;

import app.pref.AppUtils;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public abstract class TabActivity extends BaseActivity {

    boolean busy = false;

    /**
     * Read once in onCreate from the tab_index extra; a missing extra gives 0.
     */
    protected int tabIndex;

    BottomNavigationView bottomNav;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);

        Intent intent = getIntent();
        tabIndex = intent.getIntExtra("tab_index", 0);

        // Toolbar
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        // The empty title leaves the toolbar showing only the navigation arrow, which routes to
        // onBackPressed.
        getSupportActionBar().setTitle("");
        tb.setNavigationIcon(R.drawable.ic_arrow_left_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must come after setContentView, since it looks up the bottom bar in the inflated layout.
        setupBottomNav();
    }

    /**
     * Builds a checked/unchecked icon pair for a tab. A StateListDrawable uses the first added
     * state that matches, so index 0 shows the episodes pair, 1 the check-circle pair, 2 the
     * timeline pair and 3 only the bookmark pair appended after the switch; any other index
     * returns an empty drawable.
     */
    private StateListDrawable createTabIcon(int index) {
        StateListDrawable sld = new StateListDrawable();
        switch (index) {
            case 0:
                sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_episodes_selected, null));
                sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_episodes_unselected, null));
                sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_timeline_checked_24dp, null));
                sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_timeline_24dp, null));
                sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle_24dp, null));
                sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle_outline_24dp, null));
                break;
            case 1:
                sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle_24dp, null));
                sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle_outline_24dp, null));
                break;
            case 2:
                sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_timeline_checked_24dp, null));
                sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_timeline_24dp, null));
                sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle_24dp, null));
                sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle_outline_24dp, null));
                break;
            case 3:
                break;
            default:
                return sld;
        }
        sld.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_round_bookmark_24, null));
        sld.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_round_bookmark_border_24, null));
        return sld;
    }

    private boolean onTabItemSelected(MenuItem item) {

        // The listener returns false, which tells the bar not to select the tapped item itself, so
        // it is checked explicitly here first.
        bottomNav.getMenu().findItem(item.getItemId()).setChecked(true);
        Intent intent = new Intent();
        // Maps the four menu ids to indices 0 to 3; any other id leaves the intent without a
        // tab_index extra.
        switch (item.getItemId()) {
            case R.id.tabHome:
                intent.putExtra("tab_index", 0);
                break;
            case R.id.tabLibrary:
                intent.putExtra("tab_index", 1);
                break;
            case R.id.tabSearch:
                intent.putExtra("tab_index", 2);
                break;
            case R.id.tabProfile:
                intent.putExtra("tab_index", 3);
                break;
        }
        // Result code 107 is the same one handleResult forwards upward.
        setResult(107, intent);
        finish();
        return false;
    }

    private void setupBottomNav() {
        bottomNav = findViewById(R.id.menuBottom);
        bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
        // Removing the tint list lets the state-list drawables show their own colours instead of a
        // single tint.
        bottomNav.setItemIconTintList(null);
        Menu menu = bottomNav.getMenu();
        // The menu needs at least four items, since getItem throws for a missing index.
        menu.getItem(0).setIcon(createTabIcon(0));
        menu.getItem(2).setIcon(createTabIcon(2));
        menu.getItem(1).setIcon(createTabIcon(1));
        menu.getItem(3).setIcon(createTabIcon(3));
        bottomNav.setItemIconSize(AppUtils.getThumbnailSize(TabActivity.this)); // Tab Icon Size
        bottomNav.setOnNavigationItemSelectedListener(
                this::onTabItemSelected
        );
    }

    protected boolean handleResult(int resId, Intent data) {
        // Only code 107 is forwarded: the same code and data become this screen's result and it
        // finishes, returning true so the caller knows the result was consumed; any other code
        // returns false and is left to the caller.
        if (resId == 107) {
            setResult(resId, data);
            finish();
            return true;
        }
        return false;
    }

    public void finishWithTab(int index, String data) {
        Intent intent = new Intent();
        intent.putExtra("tab_index", index);
        // A null data string leaves the intent without a data URI.
        if (data != null)
            intent.setData(Uri.parse(data));
        setResult(107, intent);
        finish();
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void finishWithCancel() {
        // Finishes with code 105 and no intent, unlike the tab results, which always carry one.
        setResult(105);
        finish();
    }

}
