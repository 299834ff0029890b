/*
 * Hosts a four-tab web interface in a ViewPager2 driven by a bottom navigation bar, and opens its
 * other screens through one ActivityResultLauncher. Each launch records a request code in
 * pendingRequestCode, and handleResult dispatches on that code and the returned result code. The
 * pager starts in a top-page mode (MainPagerAdapter) and switches to PlainPagerAdapter's four web
 * fragments once another tab or deep link is chosen; showTop and the tab index are saved so a
 * recreated activity rebuilds the same mode. URLs for a tab go to its live fragment found by
 * findTabFragment, or are parked with that fragment class's setPendingUrl when none exists yet.
 * onCreate also starts billing: purchases are queried as inapp then subs, plan purchases are
 * verified and consumed, and the others are acknowledged.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.storage.StoragePermissionHelper;

import app.scheme.NavigationDrawerPresenter;

import app.scheme.LinkMatcher;

import app.scheme.CameraPermissionHelper;

import app.billing.BaseActivity;

import app.billing2.BillingManager;

import app.billing2.PurchaseCallbacks;

import app.purchase.InAppPurchaseTask;

import app.api.error.ApiCallback;

import app.log.Logger2;

import app.db.ConanStore;

import app.stamp.StampDataManager;

import app.pref.AppSettings;

import app.pref.AppUtils;

import app.webview.BookWebFragment;

import app.webview.SubPageFragment;

import app.webview.InfoPageFragment;

import app.webview.PlainPageFragment;

import app.webview.TopPageFragment;

import app.web.HookWebFragment;

import app.web.AbstractWebViewFragment;

import app.api.portal.VersionCheckApi;

import app.dialog.MessageDialogFragment;

import app.dialog.ProgressDialogFragment;

import app.dialog.type.DialogButtonType;

import app.api.ApiResultLoader;

import androidx.loader.content.Loader;

import androidx.activity.result.contract.ActivityResultContracts;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LoaderCallbacks: initLoader starts loader 2, onCreateLoader builds a
 * VersionCheckApi for that id, and onLoadFinished passes the loader on to
 * showAccountDeletedDialog.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerPresenter.DrawerHost, LoaderManager.LoaderCallbacks {
    /**
     * Adapter for the top-page mode; the fixed count of four keeps the page indexes identical to
     * PlainPagerAdapter, which extends it and only replaces createFragment.
     */
    public class MainPagerAdapter extends FragmentStateAdapter {
        String[] tabTitles;

        public MainPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            this.tabTitles = MainActivity.this.getResources().getStringArray(2130903057);
        }

        @Override
        public Fragment createFragment(int position) {
            // Only page 0 has content in this mode; pages 1 to 3 are empty placeholders until
            // resetPagerAdapter swaps in PlainPagerAdapter.
            return position != 0 ? new PlaceholderFragment() : new TopPageFragment();
        }

        @Override
        public int getItemCount() {
            // Four pages match the tab indexes 0 to 3 used by sendToTabFragment, findTabFragment
            // and selectTab.
            return 4;
        }
    }

    /**
     * Empty fragment with no view of its own, used only to fill pages 1 to 3 of the top-page
     * adapter.
     */
    public static class PlaceholderFragment extends Fragment {
    }

    /**
     * Maps page 0 to BookWebFragment, 1 to InfoPageFragment, 2 to PlainPageFragment and 3 to
     * SubPageFragment; findTabFragment and sendToTabFragment use the same mapping, so the three
     * must change together.
     */
    public class PlainPagerAdapter extends MainPagerAdapter {
        public PlainPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return BookWebFragment.create();
            }
            if (position == 1) {
                return InfoPageFragment.create();
            }
            if (position == 2) {
                return PlainPageFragment.create();
            }
            // The inherited count of four means the pager only asks for positions 0 to 3, so this
            // null is not reached through the pager.
            if (position != 3) {
                return null;
            }
            return SubPageFragment.create();
        }
    }

    /**
     * Static, so it is shared by every instance and outlives activity recreation within the
     * process; onStart restarts the activity and clears it when set.
     */
    static boolean restartOnStart = false;
    ImageView headerImage = null;
    BottomNavigationView bottomNavigation;
    NavigationDrawerPresenter activityController;
    ViewPager2 viewPager;
    /**
     * Index of the visible page; kept in step by onPageSelected and selectTab, and saved under
     * "tabindex".
     */
    private int currentTab = 0;
    /**
     * True while MainPagerAdapter is in use; resetPagerAdapter clears it, and onCreate sets it
     * back to true only when no saved state says otherwise.
     */
    private boolean showTop = true;
    private ProgressDialogFragment pendingDialog = null;
    /**
     * Holds the code of the most recent launch only; each open method sets it just before
     * launching, and handleResult reads it to know which screen returned.
     */
    public int pendingRequestCode;
    /**
     * Starts as "inapp" in onCreate; onQueryItemFinished moves it to "subs" or null, which decides
     * whether another purchase query runs.
     */
    private String purchaseItemType;
    /**
     * Menu id of the checked bottom item; onBottomNavItemSelected compares against it to tell a
     * reselect from a switch.
     */
    private int currentMenuItemId;
    /**
     * Registered at field initialisation because AndroidX requires registerForActivityResult
     * before the activity is started; every result goes through forwardActivityResult to
     * handleResult.
     */
    public ActivityResultLauncher activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> forwardActivityResult(this, (ActivityResult) result));
    /**
     * Set when a purchase query finds a purchase in state 2, cleared by showPromptPayment, and
     * read through hasPendingPurchaseFlag.
     */
    private boolean hasPendingPurchase = false;
    /**
     * Follows the pager's scroll state: true whenever onPageScrollStateChanged reports 0.
     */
    private boolean isFirstPageSelected = true;
    private LinkMatcher deepLinkParser;
    /**
     * The WebView file chooser callback waiting for an answer; handleResult answers it for request
     * 130, and a new chooser first sends it null.
     */
    private ValueCallback filePathCallback;
    /**
     * Camera output URIs of the current chooser session; cleared at each launchImageChooser and
     * used when the chooser result carries no URIs.
     */
    private final ArrayList cameraImageUris = new ArrayList();
    private StoragePermissionHelper storagePermissionHelper;
    private String cameraImageUri;
    /**
     * Editor on the "MyINI" preferences, created in onCreate; launchImageChooser writes the camera
     * URIs through it.
     */
    private SharedPreferences.Editor prefsEditor;
    private CameraPermissionHelper cameraPermissionHelper;
    /**
     * The adapter currently set on viewPager; onCreate and resetPagerAdapter replace it.
     */
    private FragmentStateAdapter pagerAdapter;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        saveTabState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle persistentState, PersistableBundle persistableBundle) {
        super.onSaveInstanceState(persistentState, persistableBundle);
        saveTabState(persistentState);
    }

    /**
     * Parks url in the static pending slot of the fragment class for the tab, for use when no live
     * fragment exists; indexes outside 0 to 3 are ignored. Example: tab 2 with no
     * PlainPageFragment created yet leads to PlainPageFragment.setPendingUrl(url).
     */
    private void sendToTabFragment(int selectedTabIndex, String url) {
        if (selectedTabIndex != 0) {
            if (selectedTabIndex != 1) {
                if (selectedTabIndex == 2) {
                    PlainPageFragment.setPendingUrl(url);
                } else if (selectedTabIndex != 3) {
                } else {
                    SubPageFragment.setPendingUrl(url);
                }
            } else {
                InfoPageFragment.setPendingUrl(url);
            }
        } else {
            BookWebFragment.setPendingUrl(url);
        }
    }

    public static void setRestartOnStart(boolean restart) {
        restartOnStart = restart;
    }

    /**
     * Purchases stay in consumeList and are consumed together at the end when their first getProducts()
     * entry is not the multiple-comics SKU, when no order is saved for them, or when the order is
     * already marked verified. Unverified orders are taken out of the list and are consumed only
     * from the verification callback, after a true result. A null or empty list only logs.
     */
    private void verifyAndConsumePurchases(final List<Purchase> consumeList) {
        if (consumeList != null && consumeList.size() > 0) {
            Iterator<Purchase> it = consumeList.iterator();
            while (it.hasNext()) {
                Purchase purchase = it.next();
                // Only the first product of a purchase decides how it is handled.
                String puchaseSku = (String) purchase.getProducts().get(0);
                boolean isVerifyed = false;
                Logger2.log("sku " + puchaseSku);
                // Every other SKU takes continue, stays in consumeList and is consumed by the
                // batch call after the loop.
                if (!"jp.co.sylalio.conanportal.android.multiplecomics".equals(puchaseSku)) {
                    continue;
                }
                // The "VerifyApi" store keeps one JSON order per order id, holding a selectComicId
                // array and a verifyed flag.
                SharedPreferences savePref = getSharedPreferences("VerifyApi", 0);
                String setKey = purchase.getOrderId();
                // When no entry exists under the purchase's getOrderId() key, the lookup falls back to the
                // entry saved under the empty key.
                if (!savePref.contains(setKey)) {
                    setKey = "";
                }
                String originalData = savePref.getString(setKey, "");
                if (TextUtils.isEmpty(originalData)) {
                    Logger2.log("multipleComic's data is not found. force consume.");
                    continue;
                }
                Logger2.log("recentOrderData :" + originalData);
                ArrayList<Integer> comicIds = new ArrayList<>();
                // If parsing fails part way, comicIds keeps the ids read so far and isVerifyed
                // stays false, so the purchase still goes on to verification.
                try {
                    JSONObject orderJson = new JSONObject(originalData);
                    JSONArray comicIdsJson = orderJson.getJSONArray("selectComicId");
                    int comicNum = comicIdsJson.length();
                    for (int i = 0; i < comicNum; i++) {
                        comicIds.add(Integer.valueOf(comicIdsJson.getInt(i)));
                    }
                    isVerifyed = orderJson.getBoolean("verifyed");
                    // data stored under the empty key is moved to the purchase's own key
                    if (TextUtils.isEmpty(setKey)) {
                        SharedPreferences.Editor ed = savePref.edit();
                        // The move only happens after both selectComicId and verifyed parsed, and
                        // it adds getOriginalJson() under originalJson.
                        orderJson.put("originalJson", purchase.getOriginalJson());
                        // setKey is still the empty key here, so this drops the fallback entry
                        // once its data has been copied under getOrderId().
                        ed.remove(setKey);
                        String key = purchase.getOrderId();
                        ed.putString(key, orderJson.toString());
                        ed.apply();
                    }
                } catch (JSONException e) {
                    Logger2.log(e.getMessage());
                }
                // Verified orders take continue, stay in the list and are consumed with the batch.
                if (isVerifyed) {
                    Logger2.log("recent multipleComic order is veified, already. next consume");
                    continue;
                }
                // The task is given the comic ids read from the stored order and a title prefix
                // from a string resource.
                InAppPurchaseTask verifyTask = new InAppPurchaseTask(this, comicIds);
                String string = getString(2131886341);
                verifyTask.setTitlePrefix(string);
                verifyTask.setListener(new ApiCallback() {
                    // onCancelled and onSessionExpired do nothing; the purchase was already taken
                    // out of consumeList, so it is neither consumed nor marked in those cases.
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSessionExpired() {
                    }

                    @Override
                    public void onResult(boolean result) {
                        Logger2.log("MainActivity#verifyAndConsumeItem_onFinish result " + result);
                        // A false result does nothing, so the stored flag stays false and the
                        // purchase stays unconsumed.
                        if (result) {
                            SharedPreferences savePref3 = MainActivity.this.getSharedPreferences("VerifyApi", 0);
                            SharedPreferences.Editor ed2 = savePref3.edit();
                            try {
                                // The flag is rewritten under getOrderId() only. If nothing is stored
                                // there, parsing the empty default throws, the store is left
                                // unchanged, and the purchase is still consumed below.
                                String setKey2 = purchase.getOrderId();
                                String originalData3 = savePref3.getString(setKey2, "");
                                JSONObject savedJson2 = new JSONObject(originalData3);
                                savedJson2.put("verifyed", true);
                                Logger2.log("replace: " + savedJson2);
                                ed2.putString(setKey2, savedJson2.toString());
                                ed2.apply();
                                // The local purchase record for the product is reset to not
                                // purchased once the order is marked verified.
                                ConanStore store = new ConanStore(MainActivity.this.getApplicationContext());
                                store.openWritable();
                                PurchaseItem item = store.getPurchase((String) purchase.getProducts().get(0));
                                item.isPurchased = false;
                                store.savePurchase(item);
                            } catch (JSONException e2) {
                                Logger2.log(e2.getMessage());
                            }
                            // Consumed on its own here, since it was kept out of the batch.
                            BillingManager.instance.consumePurchase(purchase);
                        }
                    }
                });
                // The verification result arrives later through the listener, so the batch consume
                // below may run before it.
                verifyTask.verifyPurchase(purchase);
                Logger2.log("verify exute.");
                // Removing through the iterator avoids a ConcurrentModificationException and keeps
                // the purchase out of the batch consume.
                it.remove();
            }
            // Consumes every purchase still in the list: other SKUs, orders with no stored data
            // and orders already verified.
            BillingManager.instance.consumePurchases(consumeList);
            return;
        }
        Logger2.log("no consumeList.");
    }

    /**
     * Static bridge used by the launcher lambda to reach the private handleActivityResult.
     */
    public static void forwardActivityResult(MainActivity mainActivity, ActivityResult result) {
        mainActivity.handleActivityResult(result);
    }

    private void saveTabState(Bundle savedInstanceState) {
        Logger2.log(getClass().getSimpleName() + ":doSaveInstanceState");
        // Reads the pager's current item rather than trusting currentTab, so the saved index is
        // the page actually shown; the keys match onCreate and onRestoreInstanceState.
        this.currentTab = this.viewPager.getCurrentItem();
        savedInstanceState.putInt("tabindex", this.currentTab);
        savedInstanceState.putBoolean("showtop", this.showTop);
    }

    /**
     * Returns true only when the tab's fragment exists and was told to load url; false lets
     * selectTab park the url instead.
     */
    private boolean forwardToFragment(int index, String url) {
        AbstractWebViewFragment state = findTabFragment(index);
        if (state == null) {
            return false;
        }
        state.loadUrl2(url);
        return true;
    }

    /**
     * Reloads the fragment's start URL when it has one; otherwise marks history as pending and
     * loads its default URL. Nothing happens when the tab's fragment does not exist yet.
     */
    private void refreshFragment(int index) {
        HookWebFragment state = findTabFragment(index);
        if (state == null) {
            return;
        }
        String url = state.getStartUrl();
        if (url != null) {
            state.loadUrl2(url);
            return;
        }
        state.setHistoryPending(true);
        state.loadUrl2(state.getDefaultUrl());
    }

    // checked / unchecked icon pairs for the bottom navigation item at the given index
    private StateListDrawable createTabIcon(int index) {
        // StateListDrawable uses the first entry whose state set matches, so for each state the
        // pair added first is the one shown.
        StateListDrawable states = new StateListDrawable();
        if (index == 0) {
            states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231297, null));
            states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231296, null));

            states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231295, null));
            states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231294, null));

            states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
            states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
        } else if (index == 1) {
            states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
            states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
        } else if (index == 2) {
            states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231295, null));
            states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231294, null));

            states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
            states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
        } else if (index != 3) {
            return states;
        }
        states.addState(new int[]{16842912}, ResourcesCompat.getDrawable(getResources(), 2131231299, null));
        states.addState(new int[]{-16842912}, ResourcesCompat.getDrawable(getResources(), 2131231298, null));

        return states;
    }

    private void handleActivityResult(ActivityResult result) {
        handleResult(result);
    }

    /**
     * The item is checked by hand at the start and the listener returns false. Selecting the
     * current item again reloads the visible tab; choosing another item switches page.
     */
    private boolean onBottomNavItemSelected(AppSettings settings, MenuItem item) {
        this.bottomNavigation.getMenu().findItem(item.getItemId()).setChecked(true);
        if (this.currentMenuItemId == item.getItemId()) {
            refreshFragment(this.viewPager.getCurrentItem());
        } else {
            // The top-page mode has only placeholders behind tab 0: the other tabs leave it first.
            if (this.showTop && item.getItemId() != 2131362564) {
                // A null url goes to the LinkMatcher here, so no pending URL is set for tab 0.
                resetPagerAdapter(0, null);
            }
            switch (item.getItemId()) {
                case 2131362565:
                    this.viewPager.setCurrentItem(3);
                    settings.setHomeInit(true);
                    refreshFragment(this.viewPager.getCurrentItem());
                    break;
                case 2131362564:
                    this.viewPager.setCurrentItem(0);
                    // findTabFragment(0) only ever returns a BookWebFragment or null, so the cast
                    // holds; the tab's WebView is scrolled back to the top when the fragment
                    // exists.
                    AbstractWebViewFragment state = (BookWebFragment) findTabFragment(0);
                    if (state != null) {
                        state.createWebView().scrollTo(0, 0);
                        break;
                    }
                    break;
                case 2131362562:
                    this.viewPager.setCurrentItem(2);
                    settings.setHomeInit(true);
                    break;
                case 2131362566:
                    this.viewPager.setCurrentItem(1);
                    settings.setHomeInit(true);
                    break;
                default:
                    break;
            }
        }
        // Stored after the switch so the next tap on the same item counts as a reselect.
        this.currentMenuItemId = item.getItemId();
        return false;
    }

    public void openShelf() {
        this.activityController.openShelf();
    }

    public void openTakeover() {
        this.activityController.openTakeover();
    }

    /**
     * Each open method follows the same order: build the intent, set pendingRequestCode, then
     * launch, so handleResult can tell which screen returned.
     */
    public void openFavorCharaIntroduction() {
        Intent intent = new Intent(getApplicationContext(), FavorCharaIntroductionActivity.class);
        this.pendingRequestCode = 127;
        this.activityLauncher.launch(intent);
    }

    /**
     * Only an ApiResultLoader reporting error code 99 shows the dialog; value is not read. The
     * dialog cannot be cancelled, and onDialogButton finds it by the tag "already_account_delete"
     * and restarts the app.
     */
    public void showAccountDeletedDialog(Loader loader, Boolean value) {
        if ((loader instanceof ApiResultLoader) && ((ApiResultLoader) loader).getErrorCode() == 99) {
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setTitle(2131886340)
                    .setMessage(getString(2131886967)).setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
            MessageDialogFragment dialog = builder.build();
            dialog.show(getSupportFragmentManager(), "already_account_delete");
        }
    }

    public void openSubscriptionInfo() {
        Intent intent = SubscriptionInfoActivity.createIntent(this);
        this.pendingRequestCode = 117;
        this.activityLauncher.launch(intent);
    }

    public void openMembership() {
        Intent intent = new Intent(this, MemberShipActivity.class);
        this.pendingRequestCode = 123;
        this.activityLauncher.launch(intent);
    }

    /**
     * With tab_index of 0 or more, screen_name is compared with string resources to open a
     * matching screen; unmatched names select the tab with the intent's data. Without tab_index
     * (default -1), the data string is opened as a deep link from a Runnable posted 5 ms later on
     * the main looper.
     */
    void handleDeepLinkIntent(Intent intent) {
        int tabIndex = intent.getIntExtra("tab_index", -1);
        if (tabIndex >= 0) {
            String screen = intent.getStringExtra("screen_name");
            if (getString(2131886739).equals(screen)) {
                openSchedule();
            } else if (getString(2131886731).equals(screen)) {
                openMyPage();
            } else if (getString(2131886729).equals(screen)) {
                openMembership();
            } else if (getString(2131886748).equals(screen)) {
                openSubscriptionInfo();
            } else if (getString(2131886753).equals(screen)) {
                openVoiceAlarmSettings(null);
            } else if (getString(2131886720).equals(screen)) {
                openFavorCharaIntroduction();
            } else {
                selectTab(tabIndex, intent.getDataString(), true);
            }
        } else {
            String targetUrl = intent.getDataString();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.openDeepLink(targetUrl);
                }
            }, 5L);
        }
    }

    /**
     * Shares request 107 with openDeepLink, so both results go through the same branch of
     * handleResult.
     */
    public void openMultiComic() {
        Intent intent = AppUtils.buildMultiComicIntent(getApplicationContext(), this.currentTab);
        this.pendingRequestCode = 107;
        this.activityLauncher.launch(intent);
    }

    public void openMyPage() {
        Intent intent = new Intent(this, MyPageActivity.class);
        this.pendingRequestCode = 119;
        this.activityLauncher.launch(intent);
    }

    public void restartActivity() {
        // getIntent() is reused, so extras of the original launch such as tab_index arrive again
        // and onCreate may switch tabs again on the fresh start.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(65536);
        // finish comes before startActivity; the transition override and the added flag apply to
        // the relaunch.
        finish();
        startActivity(intent);
    }

    public void openSchedule() {
        Intent intent = new Intent(this, ScheduleActivity.class);
        this.pendingRequestCode = 114;
        this.activityLauncher.launch(intent);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * tagIndex is sent as "season_id"; showCampaign passes its sortType here.
     */
    public void openAnimDetail(int animType, int animId, int tagIndex) {
        Intent intent = new Intent(this, AnimActivity.class);
        intent.putExtra("type", animType);
        intent.putExtra("id", animId);
        intent.putExtra("season_id", tagIndex);
        intent.putExtra("screen_name", "AnimDetailFragment");
        intent.putExtra("tab_index", getTabIndex());
        this.pendingRequestCode = 110;
        this.activityLauncher.launch(intent);
    }

    /**
     * LinkMatcher classifies the URL and the first matching kind picks the intent. Cover and
     * pattern links parse the file name as an int, so a non-numeric name throws
     * NumberFormatException. A null uriString, and any link no other check matches, opens
     * BuyActivity, with the link's Uri attached unless it is a home link.
     */
    public void openDeepLink(String uriString) {
        Intent intent = null;
        if (uriString != null) {
            this.deepLinkParser.setUrl(uriString);
            if (this.deepLinkParser.isCoverLink()) {
                intent = AppUtils.buildGroupIntent(this, Integer.parseInt(this.deepLinkParser.getFileName()));
            } else if (this.deepLinkParser.isSearchLink()) {
                intent = AppUtils.buildComicIdIntent(this, this.deepLinkParser.getFileName());
            } else if (this.deepLinkParser.isRankingLink()) {
                intent = AppUtils.buildBuyTitleIntent(this, 3);
            } else if(this.deepLinkParser.isPatternLink()) {
                String patternId = this.deepLinkParser.getFileName();
                intent = new Intent(this, BuyActivity.class);
                intent.putExtra("stamp_set_id", Integer.valueOf(patternId));
            } else {
                intent = new Intent(this, BuyActivity.class);
                if(!this.deepLinkParser.isHomeLink()) {
                    intent.setData(this.deepLinkParser.getUri());
                }
            }
        } else {
            intent = new Intent(this, BuyActivity.class);
        }
        // Every branch gets the current tab and request 107 before launching.
        intent.putExtra("tab_index", this.currentTab);
        this.pendingRequestCode = 107;
        this.activityLauncher.launch(intent);
    }

    public void openStamp() {
        Intent intent = new Intent(this, StampActivity.class);
        this.pendingRequestCode = 109;
        this.activityLauncher.launch(intent);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Request 120 falls into the group 117 to 120 in handleResult, which uses the shared handling
     * at its end.
     */
    public void openVoiceAlarmSettings(Uri uri) {
        Intent intent = VoiceAlarmSettingActivity.newIntent(getApplicationContext());
        this.pendingRequestCode = 120;
        this.activityLauncher.launch(intent);
    }

    @Override
    public int getTabIndex() {
        return this.currentTab;
    }

    public void launchImageChooser() {
        // Clears the previous session so stale camera URIs never reach a later chooser result.
        this.cameraImageUri = null;
        this.cameraImageUris.clear();
        Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            String timeStamp = Long.toString(System.currentTimeMillis());
            // Example: a capture started at millis 42 names the file /conanportal/42.jpg under
            // external storage; this path is only used by FileProvider when the MediaStore insert
            // returns null.
            String filename = Environment.getExternalStorageDirectory() + "/conanportal/" + timeStamp + ".jpg";
            File photo = new File(filename);
            ContentValues values = new ContentValues();
            values.put("title", filename);
            values.put("mime_type", "image/jpeg");
            Uri outputFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (outputFileUri == null) {
                Logger2.log("contentResolver's uri is null.");
                String authority = getApplication().getPackageName() + ".provider";
                // Fallback URI through FileProvider with the authority "<package>.provider".
                outputFileUri = FileProvider.getUriForFile(this, authority, photo);
            }
            // Since the list was just cleared it holds one URI here, so the prefs get "uri0" and
            // "count" 1.
            this.cameraImageUris.add(outputFileUri);
            for (int i = 0; i < this.cameraImageUris.size(); i++) {
                this.prefsEditor.putString("uri" + i, ((Uri) this.cameraImageUris.get(i)).toString());
            }
            this.prefsEditor.putInt("count", this.cameraImageUris.size());
            this.prefsEditor.apply();
            // The camera app writes the photo to this URI; its result may carry no data, which is
            // why handleResult falls back to cameraImageUris.
            takePictureIntent.putExtra("output", outputFileUri);
            this.cameraImageUri = outputFileUri.toString();
        }
        Intent contentSelectionIntent = new Intent("android.intent.action.GET_CONTENT");
        contentSelectionIntent.addCategory("android.intent.category.OPENABLE");
        contentSelectionIntent.setType("image/*");
        Intent[] intentArray = {takePictureIntent};
        // The chooser offers GET_CONTENT for images, with the camera intent listed as an extra
        // initial choice.
        Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
        chooserIntent.putExtra("android.intent.extra.INTENT", contentSelectionIntent);
        chooserIntent.putExtra("android.intent.extra.TITLE", "選択");
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
        // Request 130 makes handleResult hand the chosen URIs to filePathCallback.
        this.pendingRequestCode = 130;
        this.activityLauncher.launch(chooserIntent);
    }


    /**
     * An ad-free link for tab 0 is parked with BookWebFragment before the new adapter exists, so
     * the BookWebFragment it creates can pick it up. Setting a new adapter replaces every page,
     * and clearing showTop makes the plain mode survive a save and restore.
     */
    public void resetPagerAdapter(int tabIndex, String targetUrl) {
        this.deepLinkParser.setUrl(targetUrl);
        if(this.deepLinkParser.isAdFreeLink() && tabIndex == 0) {
            BookWebFragment.setPendingUrl(targetUrl);
        }
        this.showTop = false;
        PlainPagerAdapter adapter = new PlainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        this.pagerAdapter = adapter;
        this.viewPager.setAdapter(adapter);
    }

    public void onRestartRequested() {
        restartActivity();
    }

    /**
     * Returns the first fragment of the class of tab tabIndex found in fm.getFragments(). The result is null when that
     * list is null, when tabIndex is outside 0 to 3, or when the tab's fragment does not exist yet.
     */
    public HookWebFragment findTabFragment(int tabIndex) {
        FragmentManager fm = getSupportFragmentManager();
        List fragments = fm.getFragments();
        if (fragments == null) {
            return null;
        }
        HookWebFragment state = null;
        Iterator it = fragments.iterator();
        // Each fragment is tested only against the class for tabIndex, and the loop stops at the
        // first match.
        while (true) {
            if (it.hasNext()) {
                Fragment f = (Fragment) it.next();
                if (tabIndex == 2 && (f instanceof PlainPageFragment)) {
                    state = (HookWebFragment) f;
                    break;
                }
                if (tabIndex == 0 && (f instanceof BookWebFragment)) {
                    state = (HookWebFragment) f;
                    break;
                }
                if (tabIndex == 1 && (f instanceof InfoPageFragment)) {
                    state = (HookWebFragment) f;
                    break;
                }
                if (tabIndex == 3 && (f instanceof SubPageFragment)) {
                    state = (HookWebFragment) f;
                    break;
                }
            } else {
                break;
            }
        }
        return state;
    }

    public void selectTab(int tabIndex, String url, boolean setImmediately) {
        // A non-null first-array link switches page and opens the stamp screen without touching
        // the bottom menu.
        this.deepLinkParser.setUrl(url);
        if (url != null && this.deepLinkParser.isFirstArrayLink()) {
            this.viewPager.setCurrentItem(tabIndex);
            this.currentTab = tabIndex;
            openStamp();
            return;
        }
        boolean usedFragment = false;
        // With setImmediately the live fragment gets the url; if it does not exist and url is
        // non-null, the url is parked instead. Example: tab 3 with no SubPageFragment yet leads to
        // SubPageFragment.setPendingUrl(url), then page 3 and its menu item are checked.
        if (setImmediately) {
            usedFragment = forwardToFragment(tabIndex, url);
        }
        if (setImmediately && !usedFragment && url != null) {
            sendToTabFragment(tabIndex, url);
        }
        this.viewPager.setCurrentItem(tabIndex);
        this.currentTab = tabIndex;
        // currentMenuItemId is kept equal to the checked item so a later tap on it counts as a
        // reselect; an index outside 0 to 3 returns after changing page, with the menu untouched.
        if (tabIndex == 0) {
            this.bottomNavigation.getMenu().findItem(2131362564).setChecked(true);
            this.currentMenuItemId = 2131362564;
        } else if (tabIndex == 1) {
            this.bottomNavigation.getMenu().findItem(2131362566).setChecked(true);
            this.currentMenuItemId = 2131362566;
        } else if (tabIndex == 2) {
            this.bottomNavigation.getMenu().findItem(2131362562).setChecked(true);
            this.currentMenuItemId = 2131362562;
        } else {
            if (tabIndex != 3) {
                return;
            }
            this.bottomNavigation.getMenu().findItem(2131362565).setChecked(true);
            this.currentMenuItemId = 2131362565;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object val) {
        showAccountDeletedDialog(loader, (Boolean) val);
    }

    /**
     * Returning true tells the WebView that this client will answer the callback. A missing camera
     * permission shows a denied dialog; unmounted storage launches nothing; missing storage
     * permission shows one of two warnings depending on hasStoragePermission; otherwise
     * launchImageChooser runs.
     */
    public void setupWebChromeClient(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier unanswered callback is sent null before the new one is stored.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = callback;
                if (!MainActivity.this.cameraPermissionHelper.hasCameraPermission()) {
                    Logger2.log("camera permission is grant.");
                    MainActivity.this.cameraPermissionHelper.showPermissionDeniedDialog();
                } else {
                    StoragePermissionHelper storageHelper = MainActivity.this.storagePermissionHelper;
                    boolean hasStorage = storageHelper.isExternalStorageMounted();
                    if (hasStorage) {
                        Logger2.log("storage permission is grant.");
                        boolean hasPermission = storageHelper.hasRequiredPermissions();
                        if (!hasPermission) {
                            boolean hasStoragePermission = storageHelper.hasStoragePermission();
                            if (hasStoragePermission) {
                                MainActivity.this.storagePermissionHelper.showWarningDialog1();
                            } else {
                                MainActivity.this.storagePermissionHelper.showWarningDialog3();
                            }
                        } else {
                            Logger2.log("permmision is grant.");
                            MainActivity.this.launchImageChooser();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * The anim screens all use request 110, handled together with request 109 in handleResult.
     */
    public void openAnimAll() {
        Intent intent = new Intent(this, AnimActivity.class);
        intent.putExtra("screen_name", "AnimAllFragment");
        intent.putExtra("tab_index", getTabIndex());
        this.pendingRequestCode = 110;
        this.activityLauncher.launch(intent);
    }

    public void openAnimList(int newTagIndex) {
        Intent intent = new Intent(this, AnimActivity.class);
        intent.putExtra("screen_name", "AnimListFragment");
        intent.putExtra("season_id", newTagIndex);
        intent.putExtra("tab_index", getTabIndex());
        this.pendingRequestCode = 110;
        this.activityLauncher.launch(intent);
    }

    public void showPromptPayment() {
        Logger2.log("MainActivity#showPromptPayment");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131886107);
        builder.setMessage(2131886639);
        builder.setPositiveButton(2131886971, null);
        builder.create().show();
        // Clears the flag set by the purchase query, so the prompt is only owed once per pending
        // purchase found.
        this.hasPendingPurchase = false;
    }

    /**
     * Result codes 108 and 116 are handled before the request code is looked at. Requests 114 and
     * 123 go straight to the shared tail after the labeled block, 127 uses the handling after the
     * switch, 130 and 131 are handled alone, and the rest go through the switch. Example: request
     * 114 returning 114 opens openFavorCharaIntroduction from the tail.
     */
    public void handleResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent intent = result.getData();
        if (resultCode == 108) {
            finish();
            return;
        }
        if (resultCode == 116) {
            restartApp();
            return;
        }
        // The drawer presenter sees every result except 108 and 116, paired with the request code
        // of the most recent launch.
        this.activityController.onActivityResult(this.pendingRequestCode, resultCode, intent);
        int requestCode = this.pendingRequestCode;
        String data = null;
        // request codes that leave this block continue with the tab / favor chara handling at the end
        sharedResult: {
            if (requestCode != 114 && requestCode != 123) {
                if (requestCode != 127) {
                    if (requestCode == 130) {
                        // Without a waiting callback the result is dropped and the camera list is
                        // left as is.
                        ValueCallback<Uri[]> valueCallback = this.filePathCallback;
                        if (valueCallback == null) {
                            return;
                        }
                        if (resultCode == RESULT_OK) {
                            // parseResult yields null when the result intent carries no data; the
                            // stored camera URIs stand in then.
                            Uri[] photos = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                            if (photos == null && !this.cameraImageUris.isEmpty()) {
                                photos = (Uri[]) this.cameraImageUris.toArray(new Uri[0]);
                            }
                            this.filePathCallback.onReceiveValue(photos);
                        } else {
                            // Sending null ends the page's file request when the chooser is
                            // cancelled or fails.
                            valueCallback.onReceiveValue(null);
                        }
                        // Cleared so the next onShowFileChooser does not send null to a callback
                        // that was already answered.
                        this.filePathCallback = null;
                        return;
                    }
                    if (requestCode == 131) {
                        if (resultCode == 115) {
                            restartApp();
                            return;
                        }
                        if (resultCode == 107) {
                            int tabIndex = intent.getIntExtra("tab_index", 0);
                            if (intent.getData() != null) {
                                try {
                                    // URLDecoder turns escapes such as %2F into characters before
                                    // the URL reaches the tab; a result without data keeps data
                                    // null, and the tab is then refreshed instead.
                                    data = URLDecoder.decode(intent.getDataString(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            selectTab(tabIndex, data, true);
                            if (data == null) {
                                refreshFragment(tabIndex);
                                return;
                            }
                        }
                        return;
                    }
                    // Requests 100 and 101 chain: 100 with RESULT_OK relaunches the returned intent as
                    // 101, and 101 with 104 relaunches it as 100.
                    switch (requestCode) {
                        case 100:
                            if (resultCode == RESULT_OK) {
                                this.pendingRequestCode = 101;
                                this.activityLauncher.launch(intent);
                                return;
                            }
                            // Only a cancelled first step shows a toast; other results are
                            // ignored.
                            if (resultCode == RESULT_CANCELED) {
                                Toast.makeText(this, 2131886227, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        case 101:
                            // Requests 101 and 102 share their handling, except that only 101
                            // relaunches as 100 on result 104.
                            if (resultCode == 102) {
                                handleDeepLinkIntent(intent);
                                return;
                            }
                            if (resultCode == 103) {
                                if (intent != null) {
                                    openDeepLink(intent.getDataString());
                                    return;
                                }
                                // Result 103 with no intent opens the deep link built from a
                                // string resource instead.
                                openDeepLink(AppUtils.buildUri(this, getString(2131886845)));
                                return;
                            }
                            if (resultCode == 104) {
                                if (intent != null) {
                                    this.pendingRequestCode = 100;
                                    this.activityLauncher.launch(intent);
                                }
                                return;
                            }
                            if (resultCode == 105) {
                                restartActivity();
                            }
                            return;
                        case 102:
                            if (resultCode == 102) {
                                handleDeepLinkIntent(intent);
                                return;
                            }
                            if (resultCode == 103) {
                                if (intent != null) {
                                    openDeepLink(intent.getDataString());
                                    return;
                                }
                                openDeepLink(AppUtils.buildUri(this, getString(2131886845)));
                                return;
                            }
                            if (resultCode == 105) {
                                restartActivity();
                            }
                            return;
                        default:
                            switch (requestCode) {
                                case 105:
                                case 106:
                                    // Requests 105 and 106 restart on 106 and move to a tab on
                                    // 107; other results do nothing.
                                    if (resultCode == 106) {
                                        restartActivity();
                                        return;
                                    }
                                    if (resultCode == 107) {
                                        int tabIndex2 = intent.getIntExtra("tab_index", 0);
                                        if (intent.getData() != null) {
                                            try {
                                                data = URLDecoder.decode(intent.getDataString(), "UTF-8");
                                            } catch (UnsupportedEncodingException e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                        selectTab(tabIndex2, data, true);
                                        if (data == null) {
                                            refreshFragment(tabIndex2);
                                            return;
                                        }
                                    }
                                    return;
                                case 107:
                                    if (resultCode == 102) {
                                        handleDeepLinkIntent(intent);
                                        return;
                                    }
                                    // Other results of request 107 go to the shared tail: 107
                                    // moves to a tab, 114 opens the favorite character
                                    // introduction, 105 restarts.
                                    break sharedResult;
                                case 108:
                                    break sharedResult;
                                case 109:
                                    // Stamp data is reset for every result of request 109, before
                                    // any result code is checked.
                                    StampDataManager.reset();
                                    if (resultCode == 105) {
                                        restartActivity();
                                        return;
                                    }
                                    if (resultCode == 110) {
                                        this.activityController.openShelf();
                                        return;
                                    }
                                    if (resultCode == 111) {
                                        this.activityController.openTakeover();
                                        return;
                                    }
                                    break;
                                case 110:
                                    break;
                                default:
                                    // Requests 117 to 120 use the shared tail; any request code
                                    // not matched anywhere returns without action.
                                    switch (requestCode) {
                                        case 117:
                                        case 118:
                                        case 119:
                                        case 120:
                                            break sharedResult;
                                        default:
                                            return;
                                    }
                            }
                            // Reached by requests 109 and 110. Example: result 107 with tab_index
                            // 2 and data "a%2Fb" decodes to "a/b" and calls selectTab(2, "a/b",
                            // true).
                            if (resultCode == 107) {
                                int tabIndex3 = intent.getIntExtra("tab_index", 0);
                                if (intent.getData() != null) {
                                    try {
                                        data = URLDecoder.decode(intent.getDataString(), "UTF-8");
                                    } catch (UnsupportedEncodingException e3) {
                                        e3.printStackTrace();
                                    }
                                }
                                selectTab(tabIndex3, data, true);
                                if (data == null) {
                                    refreshFragment(tabIndex3);
                                }
                                return;
                            }
                            // openDeepLink(null) opens the plain BuyActivity screen.
                            if (resultCode == 103) {
                                openDeepLink(null);
                                return;
                            }
                            // Remaining results of 109 and 110 continue to the handling below,
                            // which request 127 also uses.
                            break;
                    }
                }
                if (resultCode == 107) {
                    int tabIndex4 = intent.getIntExtra("tab_index", 0);
                    if (intent.getData() != null) {
                        try {
                            data = URLDecoder.decode(intent.getDataString(), "UTF-8");
                        } catch (UnsupportedEncodingException e4) {
                            e4.printStackTrace();
                        }
                    }
                    selectTab(tabIndex4, data, true);
                    if (data == null) {
                        refreshFragment(tabIndex4);
                    }
                    return;
                }
                if (resultCode == 112) {
                    openMyPage();
                    return;
                }
                if (resultCode == 113) {
                    openMembership();
                    return;
                }
                if (resultCode == 105) {
                    restartActivity();
                }
                return;
            }
        }
        // Shared tail for requests 114, 123 and those that broke out of the labeled block.
        if (resultCode == 107) {
            int tabIndex5 = intent.getIntExtra("tab_index", 0);
            if (intent.getData() != null) {
                try {
                    data = URLDecoder.decode(intent.getDataString(), "UTF-8");
                } catch (UnsupportedEncodingException e5) {
                    e5.printStackTrace();
                }
            }
            selectTab(tabIndex5, data, true);
            if (data == null) {
                refreshFragment(tabIndex5);
            }
        } else if (resultCode == 114) {
            openFavorCharaIntroduction();
        } else if (resultCode == 105) {
            restartActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then steps back in the current tab's WebView history,
        // and only then leaves the activity.
        if (this.activityController.closeDrawerIfOpen()) {
            return;
        }
        HookWebFragment tabFragment = findTabFragment(this.currentTab);
        if (tabFragment != null && tabFragment.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    public void onClick(View view) {
        int itemId = view.getId();
        if (itemId == 2131362031) {
            openShelf();
        } else if (itemId == 2131362032) {
            openTakeover();
        }
        // The drawer closes after any click routed here, not only after the two items above.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(2131362170);
        drawerLayout.closeDrawer(8388611);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logWithTag("MainActivity PID", "pid = " + android.os.Process.myPid() + " : tid = " + android.os.Process.myTid());
        setContentView(2131558437);
        BillingManager.PurchaseActions billingManager = BillingManager.instance;
        // The listener is set before initialize so the setup result reaches
        // onBillingSetupFinished.
        billingManager.setListener(new PurchaseCallbacks() {
            // Inapp results with nothing to do retry as subs. Among the purchases that pass getPurchaseState() == 1 and !isAcknowledged(),
            // plan SKUs go to verifyAndConsumePurchases and the rest are acknowledged. One
            // follow-up query of the same type runs before the type is cleared, which ends the
            // chain.
            private void onQueryItemFinished(BillingResult billingResult, ArrayList skuList, ArrayList pendingPurchases, ArrayList purchases) {
                boolean hasPendingPurchase = false;
                // A failed query or a null list ends the chain without changing purchaseItemType.
                if (billingResult.getResponseCode() != 0 || purchases == null) {
                    Logger2.log("MainActivity#onQueryItemFinished. result filaed. " + billingResult.getDebugMessage());
                    return;
                }
                int purchasesNum = purchases.size();
                if (purchasesNum == 0) {
                    Logger2.log("MainActivity#onQueryItemFinished. purchaseItem(" + MainActivity.this.purchaseItemType + ") is nothing.");
                    // An empty inapp result retries as subs; an empty subs result stops, leaving
                    // the type at "subs".
                    if ("inapp".equals(MainActivity.this.purchaseItemType)) {
                        MainActivity.this.purchaseItemType = "subs";
                        BillingManager.instance.queryPurchasesByType(MainActivity.this.purchaseItemType);
                        return;
                    }
                    return;
                }
                Iterator<Purchase> it = purchases.iterator();
                ArrayList<Purchase> pendingPurchaseList = new ArrayList<>();
                while (true) {
                    if (it.hasNext()) {
                        Purchase purchase = it.next();
                        if (purchase.getPurchaseState() == 2) {
                            hasPendingPurchase = true;
                        }
                        // Only purchases in state 1 that are not yet acknowledged are collected
                        // for acknowledgement or plan handling.
                        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                            pendingPurchaseList.add(purchase);
                        }
                    } else {
                        break;
                    }
                }
                // Inapp results with no pending purchase and nothing to handle switch to subs,
                // like an empty result.
                if (!hasPendingPurchase && "inapp".equals(MainActivity.this.purchaseItemType)) {
                    Logger2.log("MainActivity#onQueryItemFinished. pendingPurchaseItem(" + MainActivity.this.purchaseItemType + ") is nothing.");
                    if (pendingPurchaseList.size() <= 0) {
                        MainActivity.this.purchaseItemType = "subs";
                        BillingManager.instance.queryPurchasesByType(MainActivity.this.purchaseItemType);
                        return;
                    }
                }
                if (hasPendingPurchase) {
                    Logger2.log("MainActivity#onQueryItemFinished. pendingPurchaseItem haved.");
                    MainActivity.this.hasPendingPurchase = true;
                }
                List<Purchase> planList = new ArrayList<>();
                // Plan SKUs move from pendingPurchaseList to planList through the iterator, so
                // acknowledgePurchases below never sees them.
                Iterator<Purchase> planIterator = pendingPurchaseList.iterator();
                while (planIterator.hasNext()) {
                    Purchase planCandidate = planIterator.next();
                    String sku = (String) planCandidate.getProducts().get(0);
                    if (AppUtils.isValidPlanSku(sku)) {
                        planList.add(planCandidate);
                        planIterator.remove();
                    }
                }
                BillingManager.PurchaseActions privacyBillingManager = BillingManager.instance;
                privacyBillingManager.acknowledgePurchases(pendingPurchaseList);
                MainActivity.this.verifyAndConsumePurchases(planList);
                // Example: inapp returns nothing, so subs is queried; that result handles its
                // purchases, queries subs once more and sets the type to null, so the next result
                // starts no further query.
                if (MainActivity.this.purchaseItemType != null) {
                    privacyBillingManager.queryPurchasesByType(MainActivity.this.purchaseItemType);
                    MainActivity.this.purchaseItemType = null;
                }
                Logger2.log("MainActivity#onQueryItemFinished. query finish.");
            }

            @Override
            public void onPurchasesQueried(List purchaseList, List results) {
                int i = 0;
                int num = results.size();
                while (i < num) {
                    BillingResult result = (BillingResult) results.get(i);
                    if (result.getResponseCode() != 0) {
                        Logger2.log("result is failed. :" + ((Purchase) purchaseList.get(0)).getOrderId() + ", " + result.getDebugMessage());
                    }
                    i++;
                }
            }

            @Override
            public void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
            }

            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, ArrayList historyRecordList, ArrayList purchases) {
                // Both responses go through onQueryItemFinished; the second and third arguments
                // are not read there.
                onQueryItemFinished(billingResult, null, historyRecordList, purchases);
            }

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, ArrayList skuDetailsList, ArrayList purchases) {
                onQueryItemFinished(billingResult, skuDetailsList, null, purchases);
            }

            @Override
            public void onPurchasesUpdated(List purchases) {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // After a successful setup the first query uses purchaseItemType, which is "inapp"
                // at this point.
                if (billingResult.getResponseCode() != 0) {
                    Logger2.log("MainActivity#onSetupFinished. result filaed. " + billingResult.getDebugMessage());
                    return;
                }
                BillingManager.PurchaseActions privacyBillingManager = BillingManager.instance;
                privacyBillingManager.queryPurchasesByType(MainActivity.this.purchaseItemType);
            }

            @Override
            public void onPurchaseConsumed(BillingResult billingResult, Purchase purchase) {
            }
        });
        // Must be set before initialize, since onBillingSetupFinished queries by this type.
        this.purchaseItemType = "inapp";
        billingManager.initialize(getApplicationContext());
        this.activityController = new NavigationDrawerPresenter(this);
        this.activityController.setupDrawer();
        this.deepLinkParser = new LinkMatcher(getApplicationContext());
        this.currentTab = 0;
        this.showTop = true;
        // Saved state overrides the defaults, and showTop picks the adapter so a recreated
        // activity shows the same mode.
        if (savedInstanceState != null) {
            this.currentTab = savedInstanceState.getInt("tabindex");
            this.showTop = savedInstanceState.getBoolean("showtop");
        }
        if (this.showTop) {
            this.pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        } else {
            this.pagerAdapter = new PlainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        }
        this.viewPager = (ViewPager2) findViewById(2131362916);
        // Swiping is disabled, so pages change only through setCurrentItem.
        this.viewPager.setUserInputEnabled(false);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int position) {
                super.onPageScrollStateChanged(position);
                if (position == 0) {
                    MainActivity.this.isFirstPageSelected = true;
                } else {
                    MainActivity.this.isFirstPageSelected = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // initLoader runs on each page selection; LoaderManager reuses an existing loader with
            // id 2 rather than creating a new one.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                MainActivity.this.initLoader();
                MainActivity.this.currentTab = position;
            }
        });
        this.bottomNavigation = (BottomNavigationView) findViewById(2131362261);
        this.bottomNavigation.setLabelVisibilityMode(2);
        // A null tint list lets the state drawables from createTabIcon show their own colors.
        this.bottomNavigation.setItemIconTintList(null);
        Menu menu = this.bottomNavigation.getMenu();
        menu.getItem(0).setIcon(createTabIcon(0));
        menu.getItem(1).setIcon(createTabIcon(1));
        menu.getItem(2).setIcon(createTabIcon(2));
        menu.getItem(3).setIcon(createTabIcon(3));
        this.bottomNavigation.setItemIconSize(AppUtils.getThumbnailSize(this));
        // Matches the bottom item of tab 0, the page the pager starts on.
        this.currentMenuItemId = 2131362564;
        AppSettings settings = new AppSettings(this);
        // Both init flags start false; selecting a tab other than 0 from the bottom bar sets the
        // home flag again.
        settings.setHomeInit(false);
        settings.setMypageInit(false);
        this.bottomNavigation.setOnNavigationItemSelectedListener(item -> onBottomNavItemSelected(settings, item));

        View viewById = findViewById(2131362124);
        View viewById2 = findViewById(2131362127);
        View viewById3 = findViewById(2131362125);
        View viewById4 = findViewById(2131362123);
        View viewById5 = findViewById(2131362128);
        View viewById6 = findViewById(2131362126);
        View viewById7 = findViewById(2131362122);
        View viewById8 = findViewById(2131362129);
        // The eight views are hidden at every start.
        viewById.setVisibility(View.GONE);
        viewById2.setVisibility(View.GONE);
        viewById3.setVisibility(View.GONE);
        viewById4.setVisibility(View.GONE);
        viewById5.setVisibility(View.GONE);
        viewById6.setVisibility(View.GONE);
        viewById7.setVisibility(View.GONE);
        viewById8.setVisibility(View.GONE);
        SharedPreferences pref = getSharedPreferences("MyINI", MODE_PRIVATE);
        this.prefsEditor = pref.edit();

        this.cameraPermissionHelper = new CameraPermissionHelper(this);
        this.storagePermissionHelper = new StoragePermissionHelper(this, StoragePermissionHelper.PermissionScenario.TakePicture);
        // The tab that the launch intent asks for (SplashActivity and the alarm screens put it).
        int launchTab = getIntent().getIntExtra("tab_index", -1);
        // Only a fresh start with a tab above 0 leaves the top-page mode here; tab 0 stays in it.
        if (savedInstanceState == null && launchTab > 0) {
            switchTab(launchTab, getIntent().getDataString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onDebugButton(View view) {
    }

    @Override
    protected void onDestroy() {
        // The drawer presenter and the billing manager are shut down before the base class is
        // destroyed.
        this.activityController.tearDown();
        BillingManager.instance.destroy();
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The home init flag is cleared on every permission result.
        AppSettings settings = new AppSettings(getApplicationContext());
        boolean firstEnter = false;
        settings.setHomeInit(false);
        // Only results with no permissions, or with request code 202 or 600, are handled here; an
        // empty result for another code returns from the default branch without reaching the base
        // class.
        if (permissions.length <= 0 || requestCode == 202 || requestCode == 600) {
            switch (requestCode) {
                case 202:
                    // firstEnter becomes true when the read permission is granted, then false
                    // again when the write permission is refused. Example: read granted and write
                    // refused post the storage warning 5 ms later and drop filePathCallback.
                    if (permissions.length <= 0 || !permissions[Arrays.asList(permissions).indexOf("android.permission.READ_EXTERNAL_STORAGE")].equals("android.permission.READ_EXTERNAL_STORAGE") || permissions.length <= 0 || grantResults[Arrays.asList(permissions).indexOf("android.permission.READ_EXTERNAL_STORAGE")] == 0) {
                        firstEnter = true;
                    }
                    if (permissions.length > 0 && permissions[Arrays.asList(permissions).indexOf("android.permission.WRITE_EXTERNAL_STORAGE")].equals("android.permission.WRITE_EXTERNAL_STORAGE") && permissions.length > 0 && grantResults[Arrays.asList(permissions).indexOf("android.permission.WRITE_EXTERNAL_STORAGE")] != 0) {
                        firstEnter = false;
                    }
                    if (!firstEnter) {
                        Logger2.log("storage requestPermission denied.");
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.storagePermissionHelper.showWarningDialog3();
                            }
                        }, 5L);
                        this.filePathCallback = null;
                        return;
                    }
                    launchImageChooser();
                    return;
                default:
                    if (requestCode != 600) {
                        return;
                    }
                    // A granted camera permission marks the helper as resetting, then checks
                    // storage the same way onShowFileChooser does, except that it requests the
                    // storage permission instead of showing the first warning.
                    if (permissions.length > 0 && grantResults.length > 0 && grantResults[0] == 0) {
                        this.cameraPermissionHelper.setResetting(true);
                        StoragePermissionHelper storageHelper = this.storagePermissionHelper;
                        boolean hasStorage = storageHelper.isExternalStorageMounted();
                        if (!hasStorage) {
                            Logger2.log("external strage cannot use.");
                            return;
                        }
                        Logger2.log("Next storage.");
                        boolean hasPermission = storageHelper.hasRequiredPermissions();
                        if (!hasPermission) {
                            boolean hasStoragePermission = storageHelper.hasStoragePermission();
                            if (hasStoragePermission) {
                                this.storagePermissionHelper.requestStoragePermission();
                                return;
                            } else {
                                this.storagePermissionHelper.showWarningDialog3();
                                return;
                            }
                        }
                        launchImageChooser();
                        return;
                    } else if (this.cameraPermissionHelper.isCallCameraResetting()) {
                        this.cameraPermissionHelper.showPermissionWarningWithClose();
                        this.filePathCallback = null;
                        return;
                    } else {
                        this.cameraPermissionHelper.showPermissionWarning();
                        this.filePathCallback = null;
                        return;
                    }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger2.log(getClass().getSimpleName() + ":onRestoreInstanceState");
        // Uses the same keys as saveTabState; these values arrive after onCreate has already built
        // the adapter from them.
        this.currentTab = savedInstanceState.getInt("tabindex");
        this.showTop = savedInstanceState.getBoolean("showtop");
    }

    @Override
    protected void onResume() {
        Logger2.log(getClass().getSimpleName() + ":onResume");
        super.onResume();
        this.activityController.updateMenuVisibility();
    }

    @Override
    protected void onStart() {
        Logger2.log(getClass().getSimpleName() + ":onStart");
        super.onStart();
        // The flag is cleared after restartActivity, because finish only schedules the end and
        // this method goes on to run.
        if (restartOnStart) {
            restartActivity();
            restartOnStart = false;
        }
    }

    public void initLoader() {
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only loader id 2, the one initLoader starts, gets a VersionCheckApi; other ids get null.
        return id == 2 ? new VersionCheckApi(this) : null;
    }

    public int getSelectedMenuId() {
        return this.currentMenuItemId;
    }

    public boolean isFirstPage() {
        return this.isFirstPageSelected;
    }

    public boolean hasPendingPurchaseFlag() {
        return this.hasPendingPurchase;
    }

    public boolean isShowTop() {
        return this.showTop;
    }

    /**
     * Leaves the top-page mode for the four web tabs and shows tab tabIndex at url.
     */
    public void switchTab(int tabIndex, String url) {
        resetPagerAdapter(tabIndex, url);
        selectTab(tabIndex, url, true);
    }

    /**
     * Shows tab tabIndex at the page pathRes; in the top-page mode the web tabs come in first.
     */
    private void showTabPage(int tabIndex, int pathRes) {
        // A pathRes of 0 yields a null url, which selectTab never parks as a pending URL.
        String url = pathRes == 0 ? null : AppUtils.buildUri(this, getString(pathRes));
        if (this.showTop) {
            switchTab(tabIndex, url);
        } else {
            selectTab(tabIndex, url, true);
        }
    }

    public void showTop() {
        showTabPage(0, R.string.url_rootpage);
    }

    public void showHome() {
        showTabPage(0, R.string.url_home_top);
    }

    public void showStore() {
        // Store, ticket and gift pass 0, so their tab is shown without a new page address.
        showTabPage(1, 0);
    }

    public void showNotice() {
        showTabPage(1, R.string.url_notice);
    }

    public void showTicket() {
        showTabPage(2, 0);
    }

    public void showPoint() {
        showTabPage(2, R.string.url_menu);
    }

    public void showGift() {
        showTabPage(3, 0);
    }

    public void showMyPage() {
        showTabPage(3, R.string.url_mypage_top);
    }

    public void showRanking() {
        // Goes through openDeepLink, so the URI is classified by the same LinkMatcher checks as
        // any other deep link.
        openDeepLink(AppUtils.buildUri(this, getString(R.string.b07_scheme_ranking)));
    }

    public void showPath(int index) {
        openAnimList(index);
    }

    public void showCampaign(int animType, int sortType, int id) {
        // sortType is passed as openAnimDetail's tagIndex and so ends up in "season_id".
        openAnimDetail(animType, id, sortType);
    }

    public void openScheme(Uri uri) {
        openDeepLink(uri.toString());
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * The info tab shows a badge while the info page has unread news.
     */
    public void onInfoUnread() {
        this.bottomNavigation.getOrCreateBadge(2131362566).setVisible(true);
    }

    @Override
    public void onRestoreDone() {
        this.activityController.updateMenuVisibility();
    }

    @Override
    public boolean onDialogButton(DialogInterface dialogInterface, int buttonType) {
        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            restartApp();
        }
        if (getSupportFragmentManager().findFragmentByTag("call_camera_permission_warning_1") != null) {
            Logger2.log("camera first warning.");
            this.cameraPermissionHelper.requestCameraPermission();
            return true;
        } else if (getSupportFragmentManager().findFragmentByTag("call_camera_permission_warning_zw2") != null) {
            Logger2.log("camera no reset");
            return true;
        } else if (getSupportFragmentManager().findFragmentByTag("call_camera_permission_warning_3") != null) {
            Logger2.log("camera reset");
            if (buttonType == -1) {
                this.cameraPermissionHelper.openAppSettings();
            }
            return true;
        } else if (getSupportFragmentManager().findFragmentByTag("permission_warning_forDiary_1") != null) {
            Logger2.log("storage first warning.");
            this.storagePermissionHelper.requestStoragePermission();
            return true;
        } else if (getSupportFragmentManager().findFragmentByTag("permission_warning_forDiary_3") != null) {
            Logger2.log("storage reset.");
            if (buttonType == -1) {
                this.storagePermissionHelper.openAppSettings();
            }
            return true;
        } else if (getSupportFragmentManager().findFragmentByTag("permission_warning_forDiary_2") != null) {
            Logger2.log("storage no reset.");
            return true;
        } else {
            super.onDialogButton(dialogInterface, buttonType);
            return true;
        }
    }
}
