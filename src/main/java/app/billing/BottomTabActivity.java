/*
 * Adds a toolbar and a four-tab bottom navigation bar on top of the billing activity, but never
 * switches tabs itself. onCreate reads tab_index from the intent, falling back to the subclass's
 * getDefaultTab, and then builds the tab icons. Selecting a tab, or calling finishWithTab or
 * finishWithReload, finishes the activity with result code 107 or 105. A 107 result carries the
 * chosen tab_index when one applies.
 */
package app.billing;

import app.pref.AppUtils;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public abstract class BottomTabActivity extends BillingActivity {
    /**
     * Not read or set by the code in this class.
     */
    boolean tabsInitialized = false;
    public BottomNavigationView bottomNav;
    /**
     * Read once from the intent in onCreate and exposed through getTabIndex.
     */
    protected int tabIndex;

    /**
     * Adds checked and unchecked icon pairs per position, and every listed position except the
     * last path ends with a shared final pair. A StateListDrawable uses the first added state set
     * that matches. Position 3 gets only the shared pair, and any position outside 0 to 3 returns
     * an empty drawable.
     */
    private StateListDrawable createTabIcon(int position) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        switch (position) {
            case 0 : {
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231297, null));
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231296, null));
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231295, null));
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231294, null));
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
                break;
            }
            case 1 : {
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
                break;
            }
            case 2 : {
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231295, null));
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231294, null));
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
                break;
            }
            case 3 : {
                break;
            }
            default: return stateListDrawable;
        }
        stateListDrawable.addState(new int[] {android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231299, null));
        stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), 2131231298, null));
        return stateListDrawable;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    protected abstract int getDefaultTab();

    /**
     * A null icon tint list shows each drawable's own colors, and the icon size comes from
     * AppUtils.getThumbnailSize.
     */
    private void setupBottomNav() {
        bottomNav = findViewById(2131362261);
        bottomNav.setLabelVisibilityMode(2);
        bottomNav.setItemIconTintList(null);
        Menu menu = bottomNav.getMenu();
        menu.getItem(0).setIcon(createTabIcon(0));
        menu.getItem(2).setIcon(createTabIcon(2));
        menu.getItem(1).setIcon(createTabIcon(1));
        menu.getItem(3).setIcon(createTabIcon(3));
        bottomNav.setItemIconSize(AppUtils.getThumbnailSize(this));
        // Marks the tapped item checked by hand, puts tab_index 0 to 3 for the four known item ids
        // (none for any other), and finishes with result 107. Returning false means the view does
        // not select the item itself, which is why setChecked is called.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            bottomNav.getMenu().findItem(item.getItemId()).setChecked(true);
            Intent intent = new Intent();
            switch (item.getItemId())
            {
                case 2131362564:
                    intent.putExtra("tab_index", 0);
                    break;
                case 2131362566:
                    intent.putExtra("tab_index", 1);
                    break;
                case 2131362562:
                    intent.putExtra("tab_index", 2);
                    break;
                case 2131362565:
                    intent.putExtra("tab_index", 3);
                    break;
                default:
                    break;
            }
            setResult(107, intent);
            finish();
            return false;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);
        Intent intent = getIntent();
        // The intent's tab_index wins, and getDefaultTab applies only when the extra is missing.
        tabIndex = intent.getIntExtra("tab_index", getDefaultTab());
        Toolbar toolbar = findViewById(2131362886);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(2131231069);
        // The navigation icon acts as the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs after setContentView, so findViewById can find the navigation view.
        setupBottomNav();
    }
    /**
     * Finishes with result 105 and no data.
     */
    public void finishWithReload() {
        setResult(105);
        finish();
    }

    /**
     * Result 107 with the given tab_index. A non-null uri is also attached as the intent data.
     */
    public void finishWithTab(int index, String uri) {
        Intent resultData = new Intent();
        resultData.putExtra("tab_index", index);
        if(uri != null) {
            resultData.setData(Uri.parse(uri));
        }
        setResult(107, resultData);
        finish();

    }
}
