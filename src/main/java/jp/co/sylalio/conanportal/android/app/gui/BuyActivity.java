/*
 * Hosts the purchase screens in one fragment container: the first fragment is picked from the
 * launching intent's extras, and later ones are pushed onto the back stack as fragments call the
 * public show methods. Each screen started through launcher first records a tag in
 * pendingRequestCode. handleActivityResult reads that tag with the returned result code to decide
 * what to do: finish with a result, route a returned URL to a comic list, comic detail or web
 * page, or chain another launch. stampUpdated is set through onStampUpdated, and once set, both
 * finish paths add a mystamp_update extra to the result.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.BottomTabActivity;

import app.web.AbstractWebViewFragment;

import app.stamp.ComicBuyItem;

import com.android.billingclient.api.BillingResult;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.sylalio.conanportal.android.app.R;

import app.shop.StampFragment;
import app.shop.BuyTabFragment;
import app.shop.BuyUrlFragment;
import app.shop.ChallengeFragment;

import app.comic.ComicBuySellerSelectFragment;
import app.comic.SellerPurchaseFragment;
import app.comic.ComicDetailFragment;
import app.comic.ComicGridFragment;
import app.comic.ComicPurchaseFragment;
import app.comic.ComicBuyListFragment;

import app.stamp2.StampListFragment;
import app.stamp2.StampDetailFragment;
import app.stamp2.StampDetailFragment2;

import app.scheme.LinkMatcher;

import app.pref.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Purchase screen that hosts the buy, gift, magazine and stamp fragments in R.id.fragment_container.
 * It also passes result codes from the screens it launches back up to its own caller.
 */
public class BuyActivity extends BottomTabActivity implements StampDetailFragment.OnStampSelectedListener, StampDetailFragment2.StampDetailListener {
    /**
     * Set by onStampUpdated and never reset here, so once any stamp change is reported, every
     * later finish or finishWithResult carries mystamp_update.
     */
    boolean stampUpdated = false;

    /**
     * Created in onCreate and reused by routeUrl, which therefore can only run after onCreate.
     */
    LinkMatcher urlResolver = null;

    /**
     * Holds the product id from openPage until a successful onResult clears it. A failed
     * purchase leaves it set.
     */
    String pendingTitle = null;
    /**
     * The StartActivityForResult contract returns no request code, so this field is set just
     * before each launcher.launch call and read back in handleActivityResult to choose the branch;
     * only 100, 101 and 110 are assigned in this class.
     */
    public int pendingRequestCode;

    /**
     * Loads the URL into the shared matcher and takes the first match: a cover link opens the
     * comic list for the group id parsed from the file name, and a search link opens a
     * single-volume purchase detail for that id. Anything else opens a web page. A file name that
     * is not a number makes Integer.valueOf throw NumberFormatException out of this method.
     */
    private void routeUrl(String url) {
        urlResolver.setUrl(url);
        if (urlResolver.isCoverLink()) {
            showComicBuyList(Integer.valueOf(urlResolver.getFileName()));
        } else if (urlResolver.isSearchLink()) {
            showComicBuyDetail(Integer.valueOf(urlResolver.getFileName()), false);
        } else {
            showWebFragment(url);
        }
    }

    /**
     * Clears all fragment history, then shows a fresh BuyTabFragment, so back from the top tab
     * leaves the activity. The pops must be immediate, because an asynchronous popBackStack would
     * not lower the count inside the loop and the loop would never end.
     */
    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        while (0 < fm.getBackStackEntryCount()) {
            fm.popBackStackImmediate();
        }
        fm.beginTransaction().replace(R.id.fragment_container, new BuyTabFragment(), "BuyTopFragment").commit();
    }

    @Override
    protected int getDefaultTab() {
        return 0;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    public int getTabIndex2() {
        return getTabIndex();
    }

    /**
     * Opens the animation screen on the current tab with the shop menu hidden. Tag 110 means only
     * a 107 result, or the 108 result checked for every launch, closes this activity when that
     * screen returns.
     */
    public void startAnimActivity() {
        Intent intent = new Intent(this, AnimActivity.class);
        intent.putExtra("screen_name", "AnimAllFragment");
        intent.putExtra("tab_index", getTabIndex2());
        intent.putExtra("no_shop_menu", true);
        pendingRequestCode = 110;
        launcher.launch(intent);
    }

    /**
     * If the URL cannot be decoded, the exception is only printed and the current fragment stays
     * on screen.
     */
    public void showWebFragment(String url) {
        try {
            BuyUrlFragment web = BuyUrlFragment.fromEncodedUrl(url);
            replaceFragmentWithBackStack(web, "BuyWebFragment", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStampUpdated() {
        stampUpdated = true;
    }

    @Override
    protected ArrayList getDefaultProductIds() {
        return productIds;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first walks the web page's own history when a web fragment is showing, and falls
     * through to the normal fragment pop or close only when that history is empty.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof AbstractWebViewFragment) {
            AbstractWebViewFragment web = (AbstractWebViewFragment)fragment;
            if (web.goBack()) return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        urlResolver = new LinkMatcher(getApplicationContext());

        Intent intent = getIntent();
        // A value of -1 means the extra is absent, so only non-negative ids select a screen below.
        int buyTitle = intent.getIntExtra("buy_title", -1);
        int stampSetId = intent.getIntExtra("stamp_set_id", -1);
        int stampTabIndex = intent.getIntExtra("stamp_tab_index", -1);
        int stampIndex = intent.getIntExtra("stamp_id", -1);
        int groupId = intent.getIntExtra("group_id", -1);
        String comicId = intent.getStringExtra("comic_id");
        Uri data = intent.getData();
        boolean multipleComic = intent.getBooleanExtra("multiple_comic", false);

        // Marks one bottom tab as checked: 0 home, 1 library, 2 search, 3 profile. Any other value
        // leaves the menu unchanged.
        int tabIndex = intent.getIntExtra("tab_index", getDefaultTab());
        switch (tabIndex) {
            case 0:
                bottomNav.getMenu().findItem(R.id.tabHome).setChecked(true);
                break;
            case 1:
                bottomNav.getMenu().findItem(R.id.tabLibrary).setChecked(true);
                break;
            case 2:
                bottomNav.getMenu().findItem(R.id.tabSearch).setChecked(true);
                break;
            case 3:
                bottomNav.getMenu().findItem(R.id.tabProfile).setChecked(true);
                break;
        }

        // After recreation the fragment manager restores the earlier fragments, so building one
        // here only on a fresh start avoids placing a duplicate in the container.
        if (savedInstanceState == null) {
            // The extras are checked in a fixed priority: comic_id, group_id, stamp_set_id,
            // stamp_id, data URI, buy_title, multiple_comic, then the top tab. The first one
            // present decides the screen.
            if (comicId != null) {
                try {
                    ComicDetailFragment fragment;
                    // For example "set12" opens the grid for 12, and "12" opens the purchase page
                    // for 12. A value such as "setx" shows a toast and returns with the container
                    // left empty.
                    if (comicId.startsWith("set")) {
                        fragment = ComicGridFragment.newInstance(Integer.valueOf(comicId.replace("set", "")));
                    } else {
                        fragment = ComicPurchaseFragment.newInstance(Integer.valueOf(comicId));
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "ComicBuyDetailFragment").commit();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, R.string.do_not_support_format, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (groupId > -1) {
                ComicBuyListFragment fragment = ComicBuyListFragment.newInstance(groupId);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "ComicBuyListFragment").commit();
            } else if (stampSetId > -1) {
                StampDetailFragment fragment = StampDetailFragment.newInstance(stampSetId, stampTabIndex);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "StampBuySetFragment").commit();
            } else if (stampIndex > -1) {
                StampDetailFragment2 fragment = StampDetailFragment2.newInstance(stampIndex, stampTabIndex);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "StampDetailFragment").commit();
            } else if (data != null) {
                try {
                    BuyUrlFragment fragment = BuyUrlFragment.fromEncodedUrl(data.toString());
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "BuyWebFragment").commit();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (buyTitle > -1) {
                // Only buy_title values 1, 2 and 3 map to a screen; any other non-negative value,
                // such as 0, adds no fragment.
                switch (buyTitle) {
                    case 1: {
                        StampListFragment fragment = new StampListFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "StampBuyListFragment").commit();
                        break;
                    }
                    case 2: {
                        StampFragment fragment = new StampFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "ScheduleStampBuyFragment").commit();
                        break;
                    }
                    case 3: {
                        ChallengeFragment fragment = new ChallengeFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "ChallengeBuyFragment").commit();
                        break;
                    }
                }
            } else if (multipleComic) {
                ComicBuySellerSelectFragment sellerSelect = new ComicBuySellerSelectFragment();
                sellerSelect.clearSelection();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, sellerSelect, "ComicBuyDetailFragment").commit();
            } else {
                BuyTabFragment fragment = new BuyTabFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "BuyTopFragment").commit();
            }
        }
    }

    @Override
    protected boolean canQueryPurchases() {
        return waitingForConnection;
    }

    /**
     * The parent's onResult runs in both cases, after the product id has been cleared on success.
     */
    @Override
    public void onResult(boolean success) {
        if (success && pendingTitle != null) {
            pendingTitle = null;
        }
        super.onResult(success);
    }

    @Override
    public void openPage(String productId) {
        pendingTitle = productId;
        super.openPage(productId);
    }

    /**
     * isNew is true when no list fragment is present or the present one shows another group. For
     * example, asking for group 5 while group 5's list is showing passes false. A new instance is
     * pushed in both cases.
     */
    public void showComicBuyList(int group_id) {
        boolean isNew = false;
        ComicBuyListFragment fragment = (ComicBuyListFragment) getSupportFragmentManager().findFragmentByTag("ComicBuyListFragment");
        if (fragment == null || fragment.getComicId() != group_id) {
            isNew = true;
        }
        replaceFragmentWithBackStack(ComicBuyListFragment.newInstance(group_id, isNew), "ComicBuyListFragment", true);
    }

    /**
     * The tab index comes from the launching intent's stamp_tab_index, or -1 when absent, the same
     * source onStampSelected uses.
     */
    public void showStampBuySet(int stamp_set_index) {
        int tabIndex = getIntent().getIntExtra("stamp_tab_index", -1);
        StampDetailFragment fragment = StampDetailFragment.newInstance(stamp_set_index, tabIndex);
        replaceFragmentWithBackStack(fragment, "StampBuySetFragment", true);
    }

    @Override
    public void onStampSelected(int stamp_id) {
        int tabIndex = getIntent().getIntExtra("stamp_tab_index", -1);
        StampDetailFragment2 fragment = StampDetailFragment2.newInstance(stamp_id, tabIndex);
        replaceFragmentWithBackStack(fragment, "StampDetailFragment", true);
    }

    public void showComicBuyDetail(int epub_id, boolean is_multi) {
        ComicDetailFragment fragment;
        if (is_multi) {
            fragment = ComicGridFragment.newInstance(epub_id);
        } else {
            fragment = ComicPurchaseFragment.newInstance(epub_id);
        }
        replaceFragmentWithBackStack(fragment, "ComicBuyDetailFragment", true);
    }

    public void showComicBuyDetailFromItem(ComicBuyItem item) {
        int comic_id = item.getComicId();
        boolean multi_volume = item.isMultiVolume();
        showComicBuyDetail(comic_id, multi_volume);
    }

    public void showStampBuyList() {
        StampListFragment fragment = new StampListFragment();
        replaceFragmentWithBackStack(fragment, "StampBuyListFragment", true);
    }

    public void showScheduleStampBuy() {
        StampFragment fragment = new StampFragment();
        replaceFragmentWithBackStack(fragment, "ScheduleStampBuyFragment", true);
    }

    public void showChallengeBuy() {
        ChallengeFragment fragment = new ChallengeFragment();
        replaceFragmentWithBackStack(fragment, "ChallengeBuyFragment", true);
    }

    /**
     * Reuses a seller-select fragment already registered under this tag and clears its earlier
     * selection before pushing it again.
     */
    public void showSellerSelect() {
        ComicBuySellerSelectFragment sellerSelect = (ComicBuySellerSelectFragment) getSupportFragmentManager().findFragmentByTag("ComicBuySetSellerSelect");
        if (sellerSelect == null) {
            sellerSelect = ComicBuySellerSelectFragment.Factory.newInstance(true);
        }
        sellerSelect.clearSelection();
        replaceFragmentWithBackStack(sellerSelect, "ComicBuySetSellerSelect", true);
    }

    /**
     * Reuses the purchase fragment found under this tag when present, and gives it the item and
     * the selected list passed in before pushing it.
     */
    public void showSellerPurchase(ComicBuyItem comicBuyItem, List selected) {
        SellerPurchaseFragment purchaseFragment = (SellerPurchaseFragment) getSupportFragmentManager().findFragmentByTag("ComicBuySetSellerPurchase");
        if (purchaseFragment == null) {
            purchaseFragment = SellerPurchaseFragment.Companion.newInstance();
        }

        List copyComics = new ArrayList<>();
        copyComics.addAll(selected);
        purchaseFragment.setComicData(comicBuyItem, selected);
        replaceFragmentWithBackStack(purchaseFragment, "ComicBuySetSellerPurchase", true);
    }

    /**
     * A result is set here only when stamps changed; otherwise any result set earlier, or the
     * platform default of RESULT_CANCELED, is returned.
     */
    @Override
    public void finish() {
        if (stampUpdated) {
            Intent intent = new Intent();
            intent.putExtra("mystamp_update", true);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * The first parameter becomes the result code and hides the field of the same name. The intent
     * must be non-null when stampUpdated is set. It calls super.finish so this class's finish
     * override cannot replace the result set here.
     */
    public void finishWithResult(int pendingRequestCode, Intent intent) {
        if (stampUpdated) {
            intent.putExtra("mystamp_update", true);
        }
        setResult(pendingRequestCode, intent);
        super.finish();
    }

    /**
     * showRestoreDialog holds the inverse of AppUtils.enabled only while the parent handles this
     * response, and is reset to false afterwards.
     */
    @Override
    public void onPurchaseHistoryResponse(BillingResult result, ArrayList purchases, ArrayList skuIds) {
        showRestoreDialog = !AppUtils.enabled;
        super.onPurchaseHistoryResponse(result, purchases, skuIds);
        showRestoreDialog = false;
    }

    /**
     * Registered during field initialization, before onCreate, as the Activity Result API
     * requires. Every result is handed to handleActivityResult.
     */
    public ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleResult(result);
                }
                public void handleResult(ActivityResult result) {
                    handleActivityResult(result);
                }
            });

    public void handleActivityResult(final ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent intent = result.getData();
        // A 108 result finishes this activity with code 108 and an empty intent for any launch,
        // before the tag is checked.
        if (resultCode == 108) {
            finishWithResult(resultCode, new Intent());
            return;
        }
        switch (pendingRequestCode) {
            // For a 101 launch: 102 with a tab_index of 0 or more is passed up, and 102 without
            // one routes the returned URL. 103 routes the URL, or returns to the top tab when
            // there is no intent. 104 relaunches the returned intent tagged 100, and 105 is passed
            // up.
            case 101:
                if (resultCode == 102) {
                    int tabIndex = intent.getIntExtra("tab_index", -1);
                    if (tabIndex >= 0) {
                        finishWithResult(resultCode, intent);
                    } else {
                        String url = intent.getDataString();
                        if (url != null) {
                            routeUrl(url);
                        }
                    }
                } else if (resultCode == 103) {
                    if (intent != null) {
                        String url = intent.getDataString();
                        routeUrl(url);
                    } else {
                        showTopFragment();
                    }
                } else if (resultCode == 104) {
                    if (intent != null) {
                        pendingRequestCode = 100;
                        launcher.launch(intent);
                    }
                } else if (resultCode == 105) {
                    finishWithResult(resultCode, intent != null ? intent : new Intent());
                }

                break;
            // A 100 launch that returns RESULT_OK relaunches the returned intent tagged 101. For
            // example, 100 returns OK with intent X, X runs as 101, and if it answers 104 with Y,
            // Y runs as 100 again.
            case 100:
                if (resultCode == RESULT_OK) {
                    pendingRequestCode = 101;
                    launcher.launch(intent);
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, 2131886227, Toast.LENGTH_SHORT).show();
                }
                break;
            // This mirrors case 101, with three differences: the URL is routed 5 ms later through
            // the main looper, RESULT_OK starts the returned intent without waiting for a result,
            // and 104 is not handled.
            case 102:
                if (resultCode == 102) {
                    int tabIndex = intent.getIntExtra("tab_index", -1);
                    if (tabIndex >= 0) {
                        finishWithResult(resultCode, intent);
                    } else {
                        final String url = intent.getDataString();

                        (new android.os.Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                routeUrl(url);
                            }
                        }, 5);
                    }
                } else if (resultCode == 103) {
                    if (intent != null) {
                        String url = intent.getDataString();
                        routeUrl(url);
                    } else {
                        showTopFragment();
                    }
                } else if (resultCode == 105) {
                    finishWithResult(resultCode, intent != null ? intent : new Intent());
                } else if (resultCode == RESULT_OK) {
                    startActivity(intent);
                }
                break;
            // After the animation screen, only 107 is passed up; other codes leave this activity
            // open.
            case 110:
                if (resultCode == 107) {
                    finishWithResult(resultCode, intent != null ? intent : new Intent());
                }
                break;
        }
    }
}
