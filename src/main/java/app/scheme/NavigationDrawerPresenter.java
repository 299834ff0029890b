/*
 * Drives the app's side navigation drawer for a host activity. setupDrawer finds the drawer,
 * toolbar and navigation view, registers this presenter as the item and drawer listener, and sets
 * menu visibility from the membership settings. Selecting an item either clears caches or builds
 * an intent and hands it to launchWithTabIndex, which stores a request code on the concrete host
 * and launches through that host's result launcher; the drawer is closed afterward. Results come
 * back through onActivityResult, which acts only on the restore request. Hosts that implement
 * DrawerHost also supply a tab index and receive drawer and restore events. setupDrawer must run
 * before closeDrawerIfOpen or tearDown, because both use the drawerLayout field it sets.
 */
package app.scheme;

import app.model.TaskParam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.List;

import app.billing.BaseActivity;
import app.db.ConanStore;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.preload.ImageLoader;
import app.storage.StoragePermissionHelper;
import app.callback.ResultCallback;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.AnimActivity;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.DeleteAccountActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.MyPageActivity;
import jp.co.sylalio.conanportal.android.app.gui.OptionsActivity;
import jp.co.sylalio.conanportal.android.app.gui.PersonalInfoActivity;
import jp.co.sylalio.conanportal.android.app.gui.PurchaseActivity;
import jp.co.sylalio.conanportal.android.app.gui.ShelfActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.gui.SubscriptionInfoActivity;
import jp.co.sylalio.conanportal.android.app.gui.TakeoverActivity;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import app.task.RestoreTask;
import app.util.FileUtils;

public class NavigationDrawerPresenter implements NavigationView.OnNavigationItemSelectedListener, ResultCallback, DrawerLayout.DrawerListener {
    /**
     * Created in setupDrawer and released in tearDown; it is registered as a drawer listener next
     * to this presenter.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned only in setupDrawer, so closeDrawerIfOpen and tearDown need that call first.
     */
    private DrawerLayout drawerLayout;
    /**
     * Activity the presenter works on; tearDown sets it to null, and no other method may be called
     * after that.
     */
    private BaseActivity host;

    /**
     * Optional contract for the host activity. Every call to it is guarded by an instanceof check,
     * so a host that doesn't implement it still works but sends no tab index and gets no drawer or
     * restore events.
     */
    public interface DrawerHost {
        int getTabIndex();

        void onDrawerClosed(View view);

        void onDrawerOpened(View view);

        void onRestoreDone();
    }

    public NavigationDrawerPresenter(BaseActivity host) {
        this.host = host;
    }

    private String getStringRes(int resId) {
        return this.host.getString(resId);
    }

    // Stores the request code on the host activity and starts the intent through its result launcher
    private void launchWithTabIndex(Activity activity, int requestCode, Intent intent) {
        // Dispatch compares simple class names rather than types. Each of the three named hosts
        // keeps its own request-code field and launcher, and any other host falls through to the
        // StampActivity cast, so the host must be one of these four activity types.
        if (activity.getClass().getSimpleName().equals("MainActivity")) {
            MainActivity ac = (MainActivity) activity;
            ac.pendingRequestCode = requestCode;
            ac.activityLauncher.launch(intent);
        } else if (activity.getClass().getSimpleName().equals("BuyActivity")) {
            BuyActivity ac2 = (BuyActivity) activity;
            ac2.pendingRequestCode = requestCode;
            ac2.launcher.launch(intent);
        } else if (activity.getClass().getSimpleName().equals("AnimActivity")) {
            AnimActivity ac3 = (AnimActivity) activity;
            ac3.requestCode = requestCode;
            ac3.launcher.launch(intent);
        } else {
            StampActivity ac4 = (StampActivity) activity;
            ac4.pendingRequestCode = requestCode;
            ac4.buyResultLauncher.launch(intent);
        }
    }

    /**
     * Deletes the two animation video cache directories, then reads every expire record from
     * ConanStore and passes each one back to updateExpire. A null list skips the loop, but the
     * store is still closed and the toast still shown.
     */
    private void clearAnimCache() {
        String path = this.host.getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "animvideodl";
        FileUtils.deleteFile(new File(path));
        String path2 = this.host.getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "animvideocache";
        FileUtils.deleteFile(new File(path2));
        ConanStore store = new ConanStore(this.host.getApplicationContext());
        store.openReadable();
        List<ExpireItem> expireList = store.getExpireList();
        if (expireList != null) {
            for (ExpireItem item : expireList) {
                store.updateExpire(item);
            }
        }
        store.close();
        Toast.makeText(this.host, R.string.anim_cache_clear_msg, 0).show();
    }

    private void clearAllCaches() {
        clearCaches(true);
    }

    /**
     * Opens PurchaseActivity in restore mode under request code 122, the only code
     * onActivityResult acts on.
     */
    private void openRestorePurchase() {
        Intent intent = new Intent(this.host, PurchaseActivity.class);
        intent.putExtra("is_restore", true);
        launchWithTabIndex(this.host, 122, intent);
    }

    /**
     * The page path is resolved through AppUtils.buildUri, and needLogin travels as
     * "post_cache_flag". The tab index is added only for DrawerHost hosts. Every page shares
     * request code 108.
     */
    private void openWebOptions(String page, String title, boolean needLogin) {
        String url = AppUtils.buildUri(this.host, page);
        Intent web_intent = new Intent(this.host, OptionsActivity.class);
        web_intent.setData(Uri.parse(url));
        web_intent.putExtra("screen_name", title);
        BaseActivity baseActivity = this.host;
        if (baseActivity instanceof DrawerHost) {
            web_intent.putExtra("tab_index", ((DrawerHost) baseActivity).getTabIndex());
        }
        web_intent.putExtra("post_cache_flag", needLogin);
        launchWithTabIndex(this.host, 108, web_intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Ids not listed here still fall through to the drawer close below and are reported as
        // handled. Only the onboarding page passes needLogin true; every other web page opens with
        // it false.
        switch (item.getItemId()) {
            case R.id.menu_clear_anim_cache:
                clearAnimCache();
                break;
            case R.id.menu_clear_all_cache:
                clearAllCaches();
                break;
            case R.id.menu_delete_account:
                openDeleteAccount();
                break;
            case R.id.menu_highlight_delete:
                openWebOptions(getStringRes(R.string.store_highlight_delete_path), getStringRes(R.string.store_highlight_delete_menu), false);
                break;
            case R.id.menu_link_sns:
                openWebOptions(getStringRes(R.string.store_link_sns_path), getStringRes(R.string.store_link_sns_menu), false);
                break;
            case R.id.menu_mail_delivery:
                openWebOptions(getStringRes(R.string.store_mail_delivery_path), getStringRes(R.string.store_mail_delivery_menu), false);
                break;
            case R.id.menu_my_page:
                openMyPage();
                break;
            case R.id.menu_open_license:
                openWebOptions(getStringRes(R.string.store_license_path), getStringRes(R.string.store_license_menu), false);
                break;
            case R.id.menu_open_privacy:
                openWebOptions(getStringRes(R.string.store_privacy_path), getStringRes(R.string.store_privacy_menu), false);
                break;
            case R.id.menu_open_service:
                openWebOptions(getStringRes(R.string.store_service_path), getStringRes(R.string.store_service_menu), false);
                break;
            case R.id.menu_open_shelf:
                openWebOptions(getStringRes(R.string.store_shelf_path), getStringRes(R.string.store_shelf_menu), false);
                break;
            case R.id.menu_open_tokusho:
                openWebOptions(getStringRes(R.string.store_sct_path), getStringRes(R.string.store_sct_menu), false);
                break;
            case R.id.menu_pref:
                openWebOptions(getStringRes(R.string.store_setting_path), getStringRes(R.string.store_setting_menu), false);
                break;
            case R.id.menu_reissue:
                openRestorePurchase();
                break;
            case R.id.menu_take_over:
                openPersonalInfo();
                break;
            case R.id.menu_usage:
                openSubscriptionInfo();
                break;
            case R.id.menu_welcome:
                openWebOptions(getStringRes(R.string.store_onboarding_path), getStringRes(R.string.store_onboarding_menu), true);
                break;
            case R.id.menu_what_app:
                openWebOptions(getStringRes(R.string.store_app_answer_path), getStringRes(R.string.store_app_answer_title), false);
                break;
            case R.id.menu_what_bookshelf:
                openWebOptions(getStringRes(R.string.store_bookshelf_answer_path), getStringRes(R.string.store_bookshelf_answer_title), false);
                break;
            case R.id.menu_what_emanual:
                openWebOptions(getStringRes(R.string.store_emanual_path), getStringRes(R.string.store_emanual_title), false);
                break;
        }
        // The drawer is looked up again here instead of read from the field, so closing it after a
        // selection does not depend on setupDrawer having stored it.
        DrawerLayout drawer = (DrawerLayout) this.host.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(8388611);
        return true;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * Reads the membership and subscription flags fresh on each call. The my page, usage, settings
     * and privacy items are shown only to members, and for a subscribed member the usage item is
     * retitled to member change. For example, a non-member sees all four hidden, while a member
     * without a subscription sees all four with the usage item's existing title. Items absent from
     * the menu are skipped.
     */
    public void updateMenuVisibility() {
        AppSettings settings = new AppSettings(this.host);
        boolean is_member = settings.isMember();
        boolean isSubscription = settings.isSubscription();
        NavigationView navigationView = (NavigationView) this.host.findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem my_page_menu = menu.findItem(R.id.menu_my_page);
        if (my_page_menu != null) {
            my_page_menu.setVisible(is_member);
        }
        MenuItem usage_menu = menu.findItem(R.id.menu_usage);
        if (usage_menu != null) {
            usage_menu.setVisible(is_member);
        }
        if (usage_menu != null && is_member && isSubscription) {
            usage_menu.setTitle(R.string.menu_member_change);
        }
        MenuItem pref_menu = menu.findItem(R.id.menu_pref);
        if (pref_menu != null) {
            pref_menu.setVisible(is_member);
        }
        MenuItem privacy_menu = menu.findItem(R.id.menu_open_privacy);
        if (privacy_menu != null) {
            privacy_menu.setVisible(is_member);
        }
    }

    /**
     * Starts RestoreTask with an empty argument array.
     */
    void runSyncTask() {
        RestoreTask task = new RestoreTask(this.host.getApplicationContext());
        task.execute(new TaskParam[0]);
    }

    /**
     * Acts only on request 122 from openRestorePurchase. If the user is still not a member after
     * that flow, RestoreTask is started; a DrawerHost host is told the restore is done either way,
     * without waiting for the task to finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 122) {
            if (!new AppSettings(this.host).isMember()) {
                runSyncTask();
            }
            BaseActivity baseActivity = this.host;
            if (baseActivity instanceof DrawerHost) {
                ((DrawerHost) baseActivity).onRestoreDone();
            }
        }
    }

    /**
     * Returns true only when the drawer was open and has now been closed; it requires setupDrawer
     * to have run.
     */
    public boolean closeDrawerIfOpen() {
        if (this.drawerLayout.isDrawerOpen(8388611)) {
            this.drawerLayout.closeDrawer(8388611);
            return true;
        }
        return false;
    }

    @Override
    public void onSdPermissionAgreed() {
        this.host.setSdCardCallback(null);
        ImageLoader.getInstance(this.host).clearDiskCache();
        ImageLoader.clearInstance();
        Toast.makeText(this.host, R.string.cache_clear_msg, 0).show();
    }

    /**
     * Each destination has its own request code: shelf 102, delete account 131, personal info 106,
     * takeover 105, my page 119, subscription 117 or 118. onActivityResult here ignores all of
     * them.
     */
    public void openShelf() {
        Intent shelf_intent = new Intent(this.host, ShelfActivity.class);
        launchWithTabIndex(this.host, 102, shelf_intent);
    }

    public void openDeleteAccount() {
        Intent intent = new Intent(this.host, DeleteAccountActivity.class);
        launchWithTabIndex(this.host, 131, intent);
    }

    public void openPersonalInfo() {
        Intent personalInfoIntent = new Intent(this.host, PersonalInfoActivity.class);
        launchWithTabIndex(this.host, 106, personalInfoIntent);
    }

    public void openTakeover() {
        Intent personalInfoIntent = new Intent(this.host, TakeoverActivity.class);
        launchWithTabIndex(this.host, 105, personalInfoIntent);
    }

    /**
     * Drawer open and close events are passed unchanged to a DrawerHost host, while slide and
     * state-change events are ignored.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        BaseActivity baseActivity = this.host;
        if (baseActivity instanceof DrawerHost) {
            ((DrawerHost) baseActivity).onDrawerClosed(drawerView);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        BaseActivity baseActivity = this.host;
        if (baseActivity instanceof DrawerHost) {
            ((DrawerHost) baseActivity).onDrawerOpened(drawerView);
        }
    }

    /**
     * Deletes the comic, episode and trial zip directories before any storage check, so those are
     * cleared even when storage access is refused.
     */
    public void clearCaches(boolean usePostCheck) {
        String path = this.host.getCacheDir().getAbsolutePath() + File.separator + "comiczip";
        FileUtils.deleteFile(new File(path));
        String path2 = this.host.getCacheDir().getAbsolutePath() + File.separator + "episodezip";
        FileUtils.deleteFile(new File(path2));
        String path3 = this.host.getCacheDir().getAbsolutePath() + File.separator + "trialzip";
        FileUtils.deleteFile(new File(path3));
        // The remaining cleanup runs now if storage access is already available, otherwise via the callback
        this.host.setSdCardCallback(this);
        if (!this.host.checkStoragePermission(StoragePermissionHelper.PermissionScenario.CacheClear)) {
            return;
        }
        onSdPermissionAgreed();
    }

    /**
     * getSupportActionBar is used only after setSupportActionBar, so it returns the toolbar's
     * action bar. Both the toggle and this presenter are added as drawer listeners, and tearDown
     * removes both.
     */
    public void setupDrawer() {
        this.drawerLayout = (DrawerLayout) this.host.findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerLockMode(1);
        Toolbar toolbar = (Toolbar) this.host.findViewById(R.id.toolbar);
        this.host.setSupportActionBar(toolbar);
        this.host.getSupportActionBar().setTitle("");
        this.host.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.drawerToggle = new ActionBarDrawerToggle(this.host, this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        DrawerLayout drawerLayout = this.drawerLayout;
        ActionBarDrawerToggle toggle = this.drawerToggle;
        drawerLayout.addDrawerListener(toggle);
        this.drawerLayout.addDrawerListener(this);
        // The toggle stays registered for drawer events, but its indicator is disabled and the
        // navigation icon is removed, so the toolbar shows no drawer button.
        this.drawerToggle.setDrawerIndicatorEnabled(false);
        this.drawerToggle.syncState();
        toolbar.setNavigationIcon(null);
        NavigationView navigationView = (NavigationView) this.host.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        // The version item shows the installed versionName; if the package lookup fails, the item
        // keeps its title from the layout.
        MenuItem versionMenu = navigationView.getMenu().findItem(R.id.menu_version);
        if (versionMenu != null) {
            try {
                String versionName = this.host.getPackageManager().getPackageInfo(this.host.getPackageName(), 0).versionName;
                versionMenu.setTitle(this.host.getString(R.string.version, versionName));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        updateMenuVisibility();
    }

    /**
     * Removes both listeners added in setupDrawer and drops the toggle and host references, so the
     * presenter can't be used again.
     */
    public void tearDown() {
        this.drawerLayout.removeDrawerListener(this.drawerToggle);
        this.drawerLayout.removeDrawerListener(this);
        this.drawerToggle = null;
        this.host = null;
    }

    /**
     * Only members reach MyPageActivity, with the DrawerHost tab index when available; anyone else
     * gets a short toast and nothing is launched.
     */
    public void openMyPage() {
        AppSettings settings = new AppSettings(this.host);
        if (settings.isMember()) {
            Intent intent = new Intent(this.host, MyPageActivity.class);
            BaseActivity baseActivity = this.host;
            if (baseActivity instanceof DrawerHost) {
                intent.putExtra("tab_index", ((DrawerHost) baseActivity).getTabIndex());
            }
            launchWithTabIndex(this.host, 119, intent);
            return;
        }
        Toast.makeText(this.host, "非会員です", 0).show();
    }

    /**
     * A member with a subscription gets the member-change intent under 118, and any other member
     * gets the plain intent under 117; non-members get only a toast. This matches the retitling in
     * updateMenuVisibility.
     */
    public void openSubscriptionInfo() {
        AppSettings settings = new AppSettings(this.host);
        if (settings.isMember()) {
            if (settings.isSubscription()) {
                launchWithTabIndex(this.host, 118, SubscriptionInfoActivity.createMemberChangeIntent(this.host));
                return;
            } else {
                launchWithTabIndex(this.host, 117, SubscriptionInfoActivity.createIntent(this.host));
                return;
            }
        }
        Toast.makeText(this.host, "非会員です", 0).show();
    }
}
