/*
 * Shows and edits the user's birthday and gender, and hosts a bottom tab bar that hands tab
 * switches back to the caller. onCreate wires the form, starts loader 28 to fetch the user, and
 * then builds the tabs. handleLoadResult locks the form when the fetched profile already has a
 * gender, and reveals the save and close buttons when it does not. Saving asks for confirmation,
 * and the positive button restarts loader 20, which reads the birthday text and gender field at
 * creation time. A successful save locks the form and makes the exit report result 106, while
 * choosing a tab finishes with result 107 and a tab_index extra.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.util.DateUtil;
import util.ResourceUtil;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.portal.ProfileUpdateApi;
import app.api.portal.UserGetApi;
import app.billing.BaseActivity;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.pref.AppUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.ApiResultLoader;
import jp.co.sylalio.conanportal.android.app.R;

public class PersonalInfoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, DialogCallback {

    private TextView birthDayView = null;
    private TextView profileView = null;
    /**
     * Set only after loader 20 reports success; finishWithResult turns it into result code 106.
     */
    private boolean accountDeleted = false;
    /**
     * The current gender choice, painted by selectGender and sent unchanged by ProfileUpdateApi.
     * It starts at 2, so the form opens with the female button highlighted.
     */
    private int gender = 2;
    /**
     * The tab to mark as checked in setupBottomNavigation. It is read from the tab_index extra in
     * onCreate and defaults to 3.
     */
    int tabIndex;
    BottomNavigationView bottomNavigation;

    // タブアイコン作成
    private StateListDrawable createTabIcon(int iconType) {
        StateListDrawable icon = new StateListDrawable();
        // The cases fall through, so lower entries add further state pairs after the intended
        // ones. A StateListDrawable uses the first state set that matches, so the first pair added
        // decides the look. For example, iconType 2 adds the mypage, search and shopping pairs in
        // that order and shows mypage. iconType 3 goes straight to the shopping pair, and any
        // other value returns an icon with no states.
        switch (iconType) {
            case 0:
                icon.addState(new int[] {android.R.attr.state_checked},
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_01_list_selected, null));

                icon.addState(new int[] {-android.R.attr.state_checked},
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_01_list_normal, null));
                // fall through
            case 2:
                icon.addState(new int[] {android.R.attr.state_checked},
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_04_mypage_selected, null));

                icon.addState(new int[] {-android.R.attr.state_checked},
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_04_mypage_normal, null));
                // fall through
            case 1:
                icon.addState(new int[] {android.R.attr.state_checked},
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_02_search_selected, null));

                icon.addState(new int[] {-android.R.attr.state_checked},
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_02_search_normal, null));
                break;
            case 3:
                break;
            default:
                return icon;
        }

        icon.addState(new int[] {android.R.attr.state_checked},
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_03_shopping_selected, null));

        icon.addState(new int[] {-android.R.attr.state_checked},
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_ic_03_shopping_normal, null));

        return icon;
    }

    // 年月日選択ダイアログ
    private DatePickerDialog createDatePickerDialog(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        // The month is zero-based, as DatePickerDialog expects; the birthday click handler
        // subtracts one before calling this.
        return new DatePickerDialog(this, listener, year, month, day);
    }

    private boolean onTabSelected(MenuItem item)
    {
        // The item is checked by hand because returning false below tells the navigation view not
        // to select it itself.
        bottomNavigation.getMenu().findItem(item.getItemId()).setChecked(true);
        Intent intent = new Intent();

        // Maps menu ids to the same tab_index values that setupBottomNavigation reads back: home
        // 0, mypage 1, search 2, personal info 3. An unknown id leaves the extra out.
        switch (item.getItemId()) {
            case R.id.menu_home:
                intent.putExtra("tab_index", 0);
                break;
            case R.id.menu_search:
                intent.putExtra("tab_index", 2);
                break;
            case R.id.menu_mypage:
                intent.putExtra("tab_index", 1);
                break;
            case R.id.menu_personal_info:
                intent.putExtra("tab_index", 3);
                break;

        }

        // Result code 107 carries the chosen tab to the caller. The activity closes for any tab,
        // including the one already checked.
        setResult(107, intent);

        finish();

        return false;
    }

    // タブ切り替え
    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // ラベル非表示
        bottomNavigation.setLabelVisibilityMode(2);
        // A null tint list keeps each icon's own selected and normal drawables instead of tinting
        // them.
        bottomNavigation.setItemIconTintList(null);
        Menu menu = bottomNavigation.getMenu();

        // Each menu position gets the icon type with the same number.
        menu.getItem(0).setIcon(createTabIcon(0));
        menu.getItem(2).setIcon(createTabIcon(2));
        menu.getItem(1).setIcon(createTabIcon(1));
        menu.getItem(3).setIcon(createTabIcon(3));

        bottomNavigation.setItemIconSize(AppUtils.getThumbnailSize(this));
        bottomNavigation.setOnNavigationItemSelectedListener(item -> onTabSelected(item));

        // This must run after tabIndex is read in onCreate. A value outside 0 to 3 leaves no item
        // checked by this code.
        switch (tabIndex) {
            case 0:
                bottomNavigation.getMenu().findItem(R.id.menu_home).setChecked(true);
                break;
            case 1:
                bottomNavigation.getMenu().findItem(R.id.menu_mypage).setChecked(true);
                break;
            case 2:
                bottomNavigation.getMenu().findItem(R.id.menu_search).setChecked(true);
                break;
            case 3:
                bottomNavigation.getMenu().findItem(R.id.menu_personal_info).setChecked(true);
        }
    }

    // 性別の選択
    private void selectGender(int value) {
        // Stores the value that onCreateLoader sends for loader 20, then highlights exactly one of
        // the three buttons. 1 highlights male, 2 highlights female, and any other value (3 from
        // its button, or a server value) highlights the non-selection button.
        gender = value;
        if (value == 1) {
            findViewById(R.id.button_male).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_selection));
            findViewById(R.id.button_female).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_non_selection));
            findViewById(R.id.button_non_selection).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_non_selection));
        } else if (value == 2) {
            findViewById(R.id.button_male).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_non_selection));
            findViewById(R.id.button_female).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_selection));
            findViewById(R.id.button_non_selection).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_non_selection));
        } else {
            findViewById(R.id.button_male).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_non_selection));
            findViewById(R.id.button_female).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_non_selection));
            findViewById(R.id.button_non_selection).setBackgroundColor(ResourceUtil.getColor(getApplication(), R.color.personal_info_selection));
        }
    }

    /**
     * Shows or hides the close and save buttons together; the value is a View visibility constant
     * such as VISIBLE or GONE.
     */
    private void setFormVisibility(int value) {
        View closeButton = findViewById(R.id.button_close);
        closeButton.setVisibility(value);
        View button = findViewById(R.id.button);
        button.setVisibility(value);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_personal);
    }

    /**
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // Both loaders deliver a Boolean success flag, which is passed on unboxed by
        // handleLoadResult.
        Boolean isUser = (Boolean) result;
        handleLoadResult(loader, isUser);
    }

    public void finishWithResult() {
        // Result 106 is set only after a successful save; otherwise any result set earlier is
        // kept.
        if (accountDeleted) {
            setResult(106, null);
        }
        finish();
    }

    public void handleLoadResult(Loader loader, Boolean result) {
        // Hides the loading indicator that saveProfile and loadProfile turned on, before any early
        // return below.
        setLoadingVisible(false);

        // When the base class's showUpdateIfRequired returns true, this result is not handled
        // further.
        if (showUpdateIfRequired(loader)) {
            return;
        }

        int resultCode = loader.getId();
        // Error code 99 from any ApiResultLoader shows a non-cancellable dialog tagged
        // already_account_delete and skips the id switch.
        if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getErrorCode() == 99) {
            MessageDialogFragment.Builder dialogBuilder = new MessageDialogFragment.Builder();
            dialogBuilder.setTitle(R.string.app_name)
                         .setMessage(getString(R.string.user_info_already_account_delete))
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .setType(DialogButtonType.TYPE_CLOSE)
                         .setCancelable(false);
            dialogBuilder.build().show(getSupportFragmentManager(), "already_account_delete");
            return;
        }

        switch (resultCode) {
            case 28:
                UserGetApi _loader = (UserGetApi)loader;
                if (result) {
                    // A non-zero gender from the server means the profile is already set, so the
                    // birthday and gender clicks are removed and the form shows read-only. Gender
                    // 0 instead reveals the save and close buttons.
                    if (_loader.getUser().gender != 0) {
                        birthDayView.setOnClickListener(null);
                        // birth_day is expected to hold three parts split by '-', year first. For
                        // 1990-01-02, the birthday string is formatted with 1990, 01 and 02.
                        String [] birthday =_loader.getUser().birth_day.split("-");
                        birthDayView.setText(getString(R.string.birthday, birthday[0], birthday[1], birthday[2]));
                        findViewById(R.id.button_male).setOnClickListener(null);
                        findViewById(R.id.button_female).setOnClickListener(null);
                        findViewById(R.id.button_non_selection).setOnClickListener(null);
                        gender = _loader.getUser().gender;
                        selectGender(gender);
                    } else {
                        setFormVisibility(View.VISIBLE);
                    }
                } else {
                    showErrorDialog(_loader.getErrorMessage());
                }
                break;
            case 20:
                // On a successful save the form is hidden and its clicks removed, so the profile
                // cannot be sent twice. accountDeleted makes the exit report result 106.
                if (result) {
                    Toast.makeText(this, R.string.account_delete_success_message, Toast.LENGTH_SHORT).show();
                    accountDeleted = true;
                    setFormVisibility(View.GONE);
                    birthDayView.setOnClickListener(null);
                    findViewById(R.id.button_male).setOnClickListener(null);
                    findViewById(R.id.button_female).setOnClickListener(null);
                    findViewById(R.id.button_non_selection).setOnClickListener(null);
                } else {
                    Toast.makeText(this, R.string.account_delete_failure_message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void saveProfile() {
        setLoadingVisible(true);
        // restartLoader is used, not initLoader, so each save builds a new ProfileUpdateApi from
        // the current field values instead of reusing a finished loader's result.
        LoaderManager.getInstance(this).restartLoader(20, null, this);
    }

    public void loadProfile() {
        setLoadingVisible(true);
        // initLoader reuses an existing loader 28 and its result after recreation, so recreating
        // the activity does not fetch the user again.
        LoaderManager.getInstance(this).initLoader(28, null, this);
    }

    /**
     * The second argument is compiled as a regular expression, so the label text is matched as a
     * pattern and every match is removed.
     */
    public String removePattern(String input, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        String output = matcher.replaceAll("");
        return output;
    }

    /**
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back always goes through finishWithResult, so the 106 result is delivered on this path
        // too.
        finishWithResult();
    }

    /**
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトの読込
        setContentView(R.layout.fragment_personal);

        Toolbar myToolbar = (Toolbar)findViewById(R.id.personal_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        myToolbar.setNavigationIcon(R.drawable.ic_b);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        birthDayView = (TextView) findViewById(R.id.text_birthday);
        profileView = (TextView) findViewById(R.id.text_profile);

        // Paints the default gender before the profile arrives; handleLoadResult repaints it with
        // the server value.
        selectGender(gender);

        birthDayView.setOnClickListener(new View.OnClickListener() {

            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // Writes the year, the two-digit month and the two-digit day, each followed by its
                // label. monthOfYear is zero-based, so one is added.
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    /**
                     * 
                     * @see
                     *      android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int,
                     *      int)
                     */
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                        StringBuilder text = new StringBuilder();
                        text.append(year).append(getString(R.string.year));
                        text.append(DateUtil.twoDigits(monthOfYear + 1)).append(getString(R.string.month));
                        text.append(DateUtil.twoDigits(dayOfMonth)).append(getString(R.string.day));

                        birthDayView.setText(text.toString());
                    }
                };

                // The text is read back by fixed positions: year at characters 0 to 3, month at 5
                // to 6, and day at 8 to 9. For a text holding 1990, 01 and 02 there, the picker
                // opens at 1990, month index 0, day 2.
                String birthday = birthDayView.getText().toString();
                int year = Integer.parseInt(birthday.substring(0, 4));
                int month = Integer.parseInt(birthday.substring(5, 7)) - 1;
                int day = Integer.parseInt(birthday.substring(8, 10));

                DatePickerDialog datePicker = createDatePickerDialog(listener, year, month, day);
                datePicker.show();
            }

        });

        findViewById(R.id.button_male).setOnClickListener(new View.OnClickListener() {

            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                selectGender(1);
            }

        });

        findViewById(R.id.button_female).setOnClickListener(new View.OnClickListener() {

            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                selectGender(2);
            }

        });

        findViewById(R.id.button_non_selection).setOnClickListener(new View.OnClickListener() {

            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                selectGender(3);
            }

        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // This only opens an OK/Cancel dialog; the save happens when onDialogButton
                // receives the positive button.
                if (birthDayView.getText().toString() != null) {
                    MessageDialogFragment.newWithoutIcon(R.string.personal_info_dialog_title,
                            R.string.personal_info_dialog_message, DialogButtonType.TYPE_OKCANCEL)
                            .show(getSupportFragmentManager(), "error");
                }
            }

        });

        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {

            /**
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                finishWithResult();
            }

        });

        // Starts the user fetch before the tabs are built; its result arrives later in
        // onLoadFinished.
        loadProfile();

        // Must be read before setupBottomNavigation, which uses it to check a tab.
        tabIndex = getIntent().getIntExtra("tab_index", 3);

        setupBottomNavigation();
    }

    /**
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // LoaderManager calls this when no loader with the id exists or when restartLoader is
        // used. Loader 20 reads the view text and gender at that moment, so the values sent are
        // those at save time.
        switch (id) {
            case 20:
                // 年月日の文字を取り除いて送信する
                String birthday = removePattern(birthDayView.getText().toString(), getString(R.string.year));
                birthday = removePattern(birthday, getString(R.string.month));
                birthday = removePattern(birthday, getString(R.string.day));

                // Only the digits that onDateSet wrote remain, such as 19900102 for a pick of
                // 1990, monthOfYear 0, day 2.
                return new ProfileUpdateApi(this, gender, birthday);
            case 28:
                return new UserGetApi(this);
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        // The base class handles its own dialogs first. Only when it declines does the positive
        // button start a save.
        if (super.onDialogButton(dialog, which)) {
            return true;
        }

        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                saveProfile();
                break;
        }
        return true;
    }

}
