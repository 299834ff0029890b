/*
 * Runs the account takeover screen: a toolbar with a close button, two buttons that open the first
 * or second step fragment, and a bottom navigation bar that ends the activity with the chosen tab
 * index. Step fragments call the public start and submit methods. Each of these puts mail,
 * password, token or auth code into a Bundle and starts a loader under a numeric id.
 * onCreateLoader turns that id into the matching account task, and onLoadFinished passes the
 * Boolean outcome to handleLoaderResult. Success shows a message dialog tagged with the loader id,
 * and onDialogButton finds that tag to pick the next fragment or finish. Mail, token, secondStep
 * and resendMode are shared state that the fragments read and write through getters and setters,
 * and resetForm clears them.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import account.AuthCodeRequestTask;
import account.AuthCodeTokenTask;
import account.LoginTask;
import account.MailStatusTask;
import account.ResetPasswordTask;
import account.SetPasswordTask;
import app.api.ApiResultLoader;
import app.billing.BaseActivity;
import browser.BrowserLauncher;
import config.ConfigLoader;
import app.dialog.MessageDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import jp.co.sylalio.conanportal.android.app.R;
import app.options.web.OptionsWebFragment;
import app.pref.AppSettings;
import app.pref.AppUtils;
import takeover.FirstFragment;
import takeover.FourthFragment;
import takeover.RetryFragment;
import takeover.SecondFragment;
import takeover.ThirdFragment;

/**
 * Serves as the loader callback for every takeover request and as the dialog callback for the
 * dialogs it shows, so both results and button presses come back through this one activity.
 */
public class TakeoverActivity
    extends BaseActivity
    implements LoaderManager.LoaderCallbacks, DialogCallback
{

    /**
     * Set in setupBottomNav, which onCreate calls last, so it stays null until then; onTabSelected
     * reads it.
     */
    BottomNavigationView bottomNav;

    /**
     * Bundle keys shared by the start and submit methods and onCreateLoader; both sides must use
     * the same key or the task receives null for that value.
     */
    private final String mailKey = "mail";
    private final String passwordKey = "password";
    /**
     * Mail address of the current flow, kept so submitPassword and submitPasswordAgain can send it
     * with the password; resetForm sets it to an empty string and onDestroy to null.
     */
    private String mail = null;
    /**
     * Set false by the dialog for id 21 and true by the one for id 22 before the retry screen
     * opens; the activity only stores it for the fragments to read.
     */
    private boolean resendMode = false;
    /**
     * When true, the close button on an empty back stack reports result code 106 before finishing.
     */
    private boolean pendingResult = false;
    /**
     * Set true when the third step opens; from then on, the results of ids 23 and 25 use the
     * second-step titles and text.
     */
    private boolean secondStep = false;
    /**
     * Token stored from a successful id 23 result and sent with the requests for ids 24 and 25.
     */
    private String token = null;
    private TextView titleView = null;
    /**
     * Tab to show as checked, read from the launching intent's tab_index extra, with 3 as the
     * default.
     */
    int tabIndex;


    /**
     * Gives each of the four menu items a two-state icon, then checks the item that matches
     * tabIndex; a tabIndex outside 0 to 3 leaves the checked state as the menu resource sets it.
     */
    private void setupBottomNav() {

        // Set tab labels
        bottomNav = (BottomNavigationView) findViewById(R.id.bottom_nav);
        bottomNav.setLabelVisibilityMode(2);
        bottomNav.setItemIconTintList(null);

        // Set updates tab icon
        Menu menu = bottomNav.getMenu();
        // Icons are set by menu position while checking uses item ids, so positions 0 to 3 must
        // hold updates, bookshelf, store and more in that order for the icon to match the item.
        menu.getItem(0).setIcon(createTabIcon(0));
        // Set store tab icon
        menu.getItem(2).setIcon(createTabIcon(2));
        // Set my bookshelf tab icon
        menu.getItem(1).setIcon(createTabIcon(1));
        // Set other tab icon
        menu.getItem(3).setIcon(createTabIcon(3));

        bottomNav.setItemIconSize(AppUtils.getThumbnailSize(this));
        // Any tap ends the activity through onTabSelected, so no tab content is ever shown inside
        // this screen.
        bottomNav.setOnNavigationItemSelectedListener(item -> onTabSelected(item));
        switch(tabIndex) {
            case 0:
                bottomNav.getMenu().findItem(R.id.tab_item_updates).setChecked(true);
                break;
            case 1:
                bottomNav.getMenu().findItem(R.id.tab_item_bookshelf).setChecked(true);
                break;
            case 2:
                bottomNav.getMenu().findItem(R.id.tab_item_store).setChecked(true);
                break;
            case 3:
                bottomNav.getMenu().findItem(R.id.tab_item_more).setChecked(true);
        }
    }

    //Bottom Navigation options resource
    private StateListDrawable createTabIcon(int index) {
        // Pairs a checked image with an _off image for the unchecked state; an index other than 0
        // to 3 matches no case and returns an empty drawable.
        StateListDrawable stateListDrawable = new StateListDrawable();
        // cases fall through intentionally
        switch(index) {
            // StateListDrawable uses the first state set that matches, so only the first pair
            // added decides the icon. Index 0 enters here and shows the updates images even though
            // the store, shelf and other pairs follow. Index 1 shows my shelf ahead of other, and
            // index 3 adds only the other pair.
            case 0:
                stateListDrawable.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_updates, null));
                stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_updates_off, null));
            case 2:
                stateListDrawable.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_store, null));
                stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_store_off, null));
            case 1:
                stateListDrawable.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_my_shelf, null));
                stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_my_shelf_off, null));
            case 3:
                stateListDrawable.addState(new int[]{android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_other, null));
                stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, ResourcesCompat.getDrawable(getResources(), R.drawable.new_bottom_navi_other_off, null));
                break;
        }
        return stateListDrawable;
    }

    /**
     * Maps the tapped item's id to a tab index, hands it back through setResult with code 107 and
     * finishes.
     */
    private boolean onTabSelected(MenuItem item) {

        MenuItem selectedItem = bottomNav.getMenu().findItem(item.getItemId());
        // Checked by hand because the method returns false, which tells BottomNavigationView not
        // to select the item itself.
        selectedItem.setChecked(true);

        Intent intent = new Intent();

        // An id outside these cases leaves the intent without tab_index, and the result is still
        // sent.
        switch (item.getItemId()) {
            case R.id.tab_item_updates:
                intent.putExtra("tab_index", 0);
                break;
            case R.id.tab_item_bookshelf:
                intent.putExtra("tab_index", 1);
                break;
            case R.id.tab_item_store:
                intent.putExtra("tab_index", 2);
                break;
            case R.id.tab_item_more:
                intent.putExtra("tab_index", 3);
                break;

        }

        setResult(107, intent);
        finish();

        return false;
    }

    public void setSecondStep(boolean secondStep) {
        this.secondStep = secondStep;
    }

    public void setResendMode(boolean resendMode) {
        this.resendMode = resendMode;
    }

    /**
     * Calls showErrorDialog rather than showing a toast; posting to the main looper lets callers
     * on any thread use it.
     */
    public void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(message);
            }
        });
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_iphone_takeover_mainmenu);
    }

    public boolean isSecondStep() {
        return secondStep;
    }

    public boolean isResendMode() {
        return resendMode;
    }

    /**
     * Hides the soft keyboard of the window that holds the given view; the click handlers pass the
     * tapped view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Does nothing before onCreate finds the title view and after onDestroy clears it.
     */
    public void setTitleText(String titleText) {
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Called after the password-set and login dialogs are dismissed; mail and token become empty
     * strings, not null, so later getters return empty text.
     */
    public void resetForm() {

        setResendMode(false);
        setSecondStep(false);
        setMail("");
        setToken("");

        setTitleText(getString(R.string.takeover_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                                             // create this activity

        setContentView(R.layout.takeover_activity);                                         // set layout
        // Keeps the soft keyboard hidden when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);                         // get toolbar
        setSupportActionBar(toolbar);                                                   // set toolbar for activity
        // Left blank because the title is shown in the separate toolbar_title view set below.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.arrow_left);                               // set close button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {               // set close button action
            @Override
            public void onClick(View v) {
                hideKeyboard(v);                                                        // Keyboard 消す
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    // While the back stack has entries, the close button leaves the activity open
                    // and marks pendingResult. With an empty stack the activity finishes.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                        pendingResult = true;
                        return;                                                         // FragmentがBackstackにある場合にはFragmentだけ戻す
                    }
                }
                // pendingResult is set by a successful login, by the login dialog's handler or by
                // leaving a step screen; then the activity reports 106.
                if (pendingResult) {
                    setResult(106, null);
                }
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.toolbar_title);                        // set title
        setTitleText(getString(R.string.takeover_title));                                  // set title

        // remindPassword is looked up under takeoverBtn and opens the second step, while takeover
        // is under getpwd and opens the first.
        Button remindPassword = (Button) findViewById(R.id.takeoverBtn);
        Button takeover = (Button) findViewById(R.id.getpwd);
        AppSettings appSettings = new AppSettings(getApplicationContext());
        // When executeTakeover reports a takeover already recorded, the getpwd button is disabled
        // and relabeled; a successful id 26 login stores that flag through setTakeover.
        boolean takeoverExist = appSettings.executeTakeover(this.getApplicationContext());
        if (takeoverExist) {
            takeover.setText(R.string.btnGetUserInfo);
            takeover.setEnabled(false);
        }
        else {
            takeover.setEnabled(true);
        }
        remindPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);                                                        // Keyboard 消す
                showSecondFragment();
            }
        });

        // Same getpwd button as takeover above, looked up again by id.
        findViewById(R.id.getpwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);                                                        // Keyboard 消す
                showFirstFragment();
            }
        });

        Intent intent = getIntent();
        // Must be read before setupBottomNav, which checks the menu item for this index.
        tabIndex = intent.getIntExtra("tab_index", 3);
        setupBottomNav();

    }

    @Override
    public void onDestroy() {
        // Clears the flow fields and drops the title view, so setTitleText becomes a no-op
        // afterwards.
        mail = null;
        resendMode = false;
        pendingResult = false;
        secondStep = false;
        token = null;
        titleView = null;
        super.onDestroy();                                                                  // call super
    }

    /*
     * Loader接続
     * */

    public void restartAuthLoader() {
        // initLoader keeps an existing id 50 loader instead of building a new ConfigLoader, unlike
        // the restartLoader calls below.
        LoaderManager.getInstance(this).initLoader(
                50,
                null,
                this);
    }

    /**
     * Stores the mail before starting so later steps can send it. restartLoader drops any earlier
     * id 21 loader, so each call sends a new MailStatusTask request.
     */
    public void startMailCheck(String mail) {
        setMail(mail);
        Bundle params = new Bundle();
        params.putString(mailKey, mail);
        LoaderManager.getInstance(this).restartLoader(
                21,
                params,
                this);
    }

    // メール登録をするLoaderを起動
    public void startMailRegistration(String mail) {
        // Same as startMailCheck but under id 22, which builds an AuthCodeRequestTask; closing its
        // success dialog opens the retry screen in resend mode.
        setMail(mail);
        Bundle params = new Bundle();
        params.putString(mailKey, mail);
        LoaderManager.getInstance(this).restartLoader(
                22,
                params,
                this);
    }

    // 引数AuthCodeでTokenを取得するAuthCodeTokenTask
    public void loadAuthCode(String authCode) {
        // Id 23 builds an AuthCodeTokenTask; on success its token is stored for the password
        // steps.
        Bundle params = new Bundle();
        params.putString("auth_code", authCode);
        LoaderManager.getInstance(this).restartLoader(
                23,
                params,
                this);
    }

    // 引数のメールアドレス、パスワードでログインするLoginTask
    public void startLoginRequest(String mailAddress, String password) {
        // Id 26 builds a LoginTask; the address goes only into the bundle and is not stored in
        // mail.
        Bundle params = new Bundle();
        params.putString(mailKey, mailAddress);
        params.putString(passwordKey, password);
        LoaderManager.getInstance(this).restartLoader(
                26,
                params,
                this);
    }

    // Passwordをセットする
    public void submitPassword(String password) {
        // Mail and token come from earlier steps, set by startMailCheck or startMailRegistration
        // and by the id 23 result.
        String mailAddress = getMail();
        String authToken = getToken();
        Bundle params = new Bundle();
        params.putString(mailKey, mailAddress);
        params.putString(passwordKey, password);
        params.putString("token", authToken);
        // Id 24 builds a SetPasswordTask, and whatever getMail and getToken hold is sent as is:
        // null before any step, or an empty string after resetForm.
        LoaderManager.getInstance(this).restartLoader(
                24,
                params,
                this);
    }

    // Passwordを再度設定する
    public void submitPasswordAgain(String password) {
        // Same bundle as submitPassword but under id 25, which builds a ResetPasswordTask whose
        // success text depends on secondStep.
        String mailAddress = getMail();
        String authToken = getToken();
        Bundle params = new Bundle();
        params.putString(mailKey, mailAddress);
        params.putString(passwordKey, password);
        params.putString("token", authToken);
        LoaderManager.getInstance(this).restartLoader(
                25,
                params,
                this);
    }


    /*
     * 画面遷移
     * */

    public void showSecondFragment() {
        addFragmentWithBackStack(new SecondFragment(), SecondFragment.class.getSimpleName(), true);
    }

    public void showRetryFragment() {
        addFragmentWithBackStack(new RetryFragment(), RetryFragment.class.getSimpleName(), true);
    }

    public void showFirstFragment() {
        addFragmentWithBackStack(new FirstFragment(), FirstFragment.class.getSimpleName(), true);
    }

    public void showThirdFragment() {
        addFragmentWithBackStack(new ThirdFragment(), ThirdFragment.class.getSimpleName(), true);
        // Set after the add, and only resetForm clears it again.
        setSecondStep(true);
    }

    public void showFourthFragment() {
        addFragmentWithBackStack(new FourthFragment(), FourthFragment.class.getSimpleName(), true);
    }

    public void showOptionsWeb(String urlPath, String screenName) {

        // Reuses the OptionsWebFragment found by its tag, loading the new url and tracking the
        // screen, rather than stacking a second one.
        String url = AppUtils.buildUri(this, urlPath);
        FragmentManager fm = getSupportFragmentManager();
        OptionsWebFragment optionsWebFragment = (OptionsWebFragment)fm.findFragmentByTag("OptionsWebFragment");
        if (optionsWebFragment != null) {
            optionsWebFragment.loadUrl2(url);
            optionsWebFragment.trackScreen(screenName);
        } else {
            optionsWebFragment = OptionsWebFragment.newInstance(url, screenName);
            FragmentTransaction ft = fm.beginTransaction();
            // Added into the web_fragment container, which is then made visible and raised above
            // the takeover views; addToBackStack lets the close button pop it.
            ft.add(R.id.web_fragment, optionsWebFragment, "OptionsWebFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            ft.commit();
            findViewById(R.id.web_fragment).setVisibility(View.VISIBLE);
            findViewById(R.id.web_fragment).bringToFront();

            final Handler handler = new Handler(Looper.getMainLooper());
            // The options menu is rebuilt 3 ms later on the main looper, after the transaction has
            // been queued.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 3L);

        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // Every loader started here must deliver a Boolean, because the cast runs before the
        // loader id is looked at.
        handleLoaderResult(loader, (Boolean)data);
        // Handle the result from the Loader
    }

    /**
     * Nothing is released here; results are read from the loader only in onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Chooses the next step by which tagged dialog the fragment manager still holds, testing tags
     * in this order, so an earlier match wins; returns false when none match.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialogInterface, int button) {

        final FragmentManager fm = getSupportFragmentManager();
        // The account-deleted dialog from result code 99 takes priority over every loader tag.
        if (fm.findFragmentByTag("already_account_delete") != null) {
            restartApp();
            return true;
        }

        // Mail-check dialog opens the retry screen with resend mode off; tag 22 below does the
        // same with resend mode on.
        if (fm.findFragmentByTag(Integer.toString(21)) != null) {
            setResendMode(false);
            showRetryFragment();
            return true;
        } else if (fm.findFragmentByTag(Integer.toString(22)) != null) {
            setResendMode(true);
            showRetryFragment();
            return true;
        } else if (fm.findFragmentByTag(Integer.toString(23)) != null) {
            // Auth code accepted, so the fourth step opens on top of the current one.
            showFourthFragment();
            return true;
        } else if (fm.findFragmentByTag(Integer.toString(24)) != null ||
                   fm.findFragmentByTag(Integer.toString(25)) != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                // popBackStack is asynchronous, so the count stays fixed during the loop and one
                // pop is queued per entry; with three entries, three pops clear the stack before
                // resetForm.
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    fragmentManager.popBackStack();
                }
            }
            resetForm();
            return true;
        } else if (fm.findFragmentByTag(Integer.toString(26)) != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                // After a login, one back stack entry is popped, the getpwd button is disabled as
                // for an existing takeover, and SplashActivity replaces this activity.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                    pendingResult = true;
                }
            }
            resetForm();
            Button takeover = (Button) findViewById(R.id.getpwd);
            takeover.setText(R.string.btnGetUserInfo);
            takeover.setEnabled(false);
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();

            return true;
        } else if (getSupportFragmentManager().findFragmentByTag("update") != null) {
            // Only the positive button opens the store page for this package; with either button
            // the activity finishes.
            if (button == DialogInterface.BUTTON_POSITIVE){
                BrowserLauncher.openStore(this, getPackageName());
            }
            finish();
            return true;
        }
        return false;
    }

    /**
     * Requires an ApiResultLoader. The dialog is shown non-cancelable on the main looper under tag
     * update, so onDialogButton handles it. Returns true so the caller skips its own result
     * dialog.
     */
    private boolean showUpdateDialogIfRequired(Loader loader) {
        final ApiResultLoader result = (ApiResultLoader) loader;

        if (result.isUpdateRequired()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final DialogFragment fragment = new UpdateDialogFragment();
                    fragment.setCancelable(false);
                    fragment.show(getSupportFragmentManager(), "update");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Shows an info-icon message dialog from resource ids; the tag, a loader id as text, tells
     * onDialogButton which step finished.
     */
    public void showResultDialog(int title, int small, DialogButtonType type, String tag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageDialogFragment.newWithIcon(title, small, android.R.drawable.ic_dialog_info, type).show(getSupportFragmentManager(), tag);
            }
        });
    }

    public void handleLoaderResult(Loader loader, Boolean success) {

        int loader_id = loader.getId();

        // A result code of 99 from any ApiResultLoader overrides the id switch and shows the
        // account-deleted dialog, whose button calls restartApp.
        if (loader instanceof ApiResultLoader && ((ApiResultLoader)loader).getResultCode() == 99) {

            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();

            builder.setTitle(R.string.error_main_message)
                    .setMessage(getString(R.string.error_takeover_already_deleted))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
            builder.build().show(getSupportFragmentManager(), "already_account_delete");
        } else {
            switch (loader_id) {
                case 50:
                    // The config load only checks for a required update; its success flag is
                    // ignored.
                    showUpdateDialogIfRequired(loader);
                    break;
                case 21:
                    if (showUpdateDialogIfRequired(loader)) return;

                    MailStatusTask mailStatusTask = (MailStatusTask)loader;
                    // Status "81" (a mail of another account) is checked before the success flag
                    // and shows its own message.
                    if (mailStatusTask.getStatus() != null && mailStatusTask.getStatus().equals("81")) {
                        showToast(getString(R.string.error_takeover_used_by_other));
                    } else {
                        if (success) {
                            showResultDialog(R.string.res_title_sign1, R.string.res_content_sign1, DialogButtonType.TYPE_CLOSE, Integer.toString(21));
                        } else {
                            showToast(getString(R.string.error_invalid_mail_address1));
                        }
                    }
                    break;
                case 22:
                    if (showUpdateDialogIfRequired(loader)) return;
                    if (success) {
                        showResultDialog(R.string.res_title_sign2, R.string.res_content_sign1, DialogButtonType.TYPE_CLOSE, Integer.toString(22));
                    } else {
                        showToast(getString(R.string.error_invalid_mail_address2));
                    }
                    break;

                case 23:
                    if (showUpdateDialogIfRequired(loader)) return;
                    if (success) {                                                      // メール認証 --> OK
                        AuthCodeTokenTask authCodeTokenTask = (AuthCodeTokenTask)loader;
                        // Stored before the dialog so the id 24 and 25 requests can send it.
                        setToken(authCodeTokenTask.getToken());
                        // secondStep only changes the title: the second-step title after the third
                        // step opened, the first-step title otherwise.
                        if (isSecondStep()) {
                            showResultDialog(R.string.res_title_sign2, R.string.res_content_sign4, DialogButtonType.TYPE_CLOSE, Integer.toString(23));
                        } else {
                            showResultDialog(R.string.res_title_sign1, R.string.res_content_sign4, DialogButtonType.TYPE_CLOSE, Integer.toString(23));
                        }
                    } else {
                        showToast(getString(R.string.error_invalid_mail_address5));
                    }
                    break;

                case 24:
                    if (showUpdateDialogIfRequired(loader)) return;
                    if (success) {                                                          // パスワード設定 --> OK
                        showResultDialog(R.string.res_title_sign1, R.string.res_content_sign5, DialogButtonType.TYPE_CLOSE, Integer.toString(24));
                    } else {
                        showToast(getString(R.string.error_password_setting));
                    }
                    break;

                case 25:
                    if (showUpdateDialogIfRequired(loader)) return;
                    if (success) {
                        if (isSecondStep()) {
                            showResultDialog(R.string.res_title_sign2, R.string.res_content_sign7, DialogButtonType.TYPE_CLOSE, Integer.toString(25));
                        } else {
                            showResultDialog(R.string.res_title_sign1, R.string.res_content_sign5, DialogButtonType.TYPE_CLOSE, Integer.toString(25));
                        }
                    } else {
                        showToast(getString(R.string.error_password_setting));
                    }
                    break;

                case 26:
                    if (showUpdateDialogIfRequired(loader)) return;
                    if (success) {
                        // Set before setTakeover so the saved flag is true, and so a later close
                        // on an empty back stack reports 106.
                        pendingResult = true;

                        AppSettings savedAppSettings = new AppSettings(getApplicationContext());
                        savedAppSettings.setTakeover(getApplicationContext(), pendingResult);

                        // Loads the config under id 50, which can still raise the update dialog.
                        restartAuthLoader();
                        showResultDialog(R.string.res_title_sign3, R.string.res_content_sign6, DialogButtonType.TYPE_CLOSE, Integer.toString(26));
                    } else {
                        LoginTask task = (LoginTask)loader;
                        // Status 80 gets its own message; any other failure, including a null
                        // status, gets the general login error.
                        if (task.getStatus() != null && task.getStatus().equals("80")) {
                            showToast(getString(R.string.error_login_already_takeover));
                        } else {
                            showToast(getString(R.string.error_login1));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Each case needs its bundle values; the mail cases 21 and 22 need the mail, 23 needs
        // auth_code, 24 and 25 need mail, password and token, and 26 needs mail and password. A
        // missing value is left out of the request; the server's refusal comes back as that step's
        // failure.
        String mail;
        // A null bundle leaves every value null; an id without a case returns null and no loader
        // is built.
        switch (id) {
            case 21:
                mail = null;
                if (bundle != null) {
                    mail = bundle.getString(mailKey);
                }
                return new MailStatusTask(this, mail);
            case 22:
                mail = null;
                if (bundle != null) {
                    mail = bundle.getString(mailKey);
                }
                return new AuthCodeRequestTask(this, mail);
            case 23:
                String authcode = null;
                if (bundle != null) {
                    authcode = bundle.getString("auth_code");
                }
                return new AuthCodeTokenTask(this, authcode);
            case 24:
                mail = null;
                String password = null;
                String at = null;
                if (bundle != null) {
                    mail = bundle.getString(mailKey);
                    password = bundle.getString(passwordKey);
                    at = bundle.getString("token");
                }
                return new SetPasswordTask(this, mail, password, at);
            case 25:
                mail = null;
                password = null;
                at = null;
                if (bundle != null) {
                    mail = bundle.getString(mailKey);
                    password = bundle.getString(passwordKey);
                    at = bundle.getString("token");
                }
                return new ResetPasswordTask(this, mail, password, at);
            case 26:
                mail = null;
                password = null;
                if (bundle != null) {
                    mail = bundle.getString(mailKey);
                    password = bundle.getString(passwordKey);
                }
                return new LoginTask(this, mail, password);

            case 50:
                // Id 50 takes no parameters and is only started by restartAuthLoader.
                return new ConfigLoader(this);
            default:
                return null;
        }
    }


}
