/*
 * Hosts the schedule screen. It builds a toolbar header and three tab buttons, swaps calendar and
 * pager child fragments into the schedule container, and can read events from the device's Google
 * calendars through the calendar provider. Register, edit, delete and recurring register/delete
 * requests run as loaders on the activity's LoaderManager. Each request method shows a progress
 * dialog, and onLoadFinished routes the Boolean result to handleLoaderResult, which dismisses that
 * dialog, shows toasts, error or update dialogs and refreshes the visible tab. The
 * official-schedule switch and the Google account name live in AppPreferences, while the current
 * tab index survives recreation through the saved-instance Bundle.
 */
package app.schedule;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.analytics2.AnalyticsHelper;
import app.api.ApiResultLoader;
import app.util.AppPreferences;
import util.ResourceUtil;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.dialog.type.DialogButtonType;
import app.loader.DeleteEventLoader;
import app.loader.DeleteRecurringEventLoader;
import app.loader.EditEventLoader;
import app.loader.RegisterEventLoader;
import app.loader.RegisterRecurringEventLoader;
import app.loader.ScheduleListLoader;
import app.permission.PermissionChecker;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;
import app.util2.ColorUtils;
import app.util2.DebugLog;

public class ScheduleFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {
    /**
     * Loader IDs passed to restartLoader on the activity's LoaderManager and mapped back in
     * onCreateLoader. Because that manager belongs to the activity, restarting an ID replaces any
     * request still pending under the same ID.
     */
    private static final int LOADER_ID_FETCH = 50;
    private static final int LOADER_ID_REGISTER = 51;
    private static final int LOADER_ID_EDIT = 52;
    private static final int LOADER_ID_DELETE = 53;
    private static final int LOADER_ID_REGISTER_RECURRING = 54;
    private static final int LOADER_ID_DELETE_RECURRING = 55;

    /**
     * Tab codes double as indexes into tabViews, as the value kept in tabIndex and as the int
     * saved under "tab", so their order must match the array slots filled in onCreateView.
     */
    private static final int TAB_CALENDAR = 0;
    private static final int TAB_LIST = 1;
    private static final int TAB_STAMP = 2;

    /**
     * Inflated layout; onCreateLoader and handleLoaderResult take their Context from it, so loader
     * callbacks rely on the view still existing.
     */
    View rootView;
    PermissionChecker permissionChecker = null;

    /**
     * Receives header back, cancel and add taps; every call site checks it for null, and
     * onDestroyView clears it.
     */
    private ScheduleActionListener listener = null;
    /**
     * At most one progress dialog is tracked: showLoadingDialog dismisses the previous one before
     * showing another, and handleLoaderResult dismisses whichever is current.
     */
    private ProgressDialogFragment loadingDialog = null;
    /**
     * Edit dialog that started the pending register, edit or delete request; success paths dismiss
     * it, so it closes only after the loader reports success.
     */
    private ScheduleEditFragment scheduleDialog = null;

    private TextView titleView = null;
    /**
     * Three tab buttons indexed by the TAB_ codes; onCreateView replaces this array with the real
     * views and onDestroyView sets it to null, so the tab methods only work while the view exists.
     */
    private View[] tabViews = new View[3];
    /**
     * Tab currently shown in the container; switchTab and resetTab change it, and
     * refreshTabContent uses it to pick which child to refresh.
     */
    private int tabIndex = 0;
    /**
     * Date handed to a new ScheduleEditFragment; onCreateView sets it to the current moment in the
     * Tokyo zone.
     */
    private Calendar selectedDate = null;
    /**
     * Events read from Google calendars by loadGoogleCalendars; null when no account is stored,
     * after clearEvents, or once the view is destroyed.
     */
    private List eventList = null;
    private PermissionChecker checker = null;
    private Toolbar toolbar = null;
    private View headerView = null;
    private ImageButton officialButton = null;
    /**
     * In-memory copy of the official-schedule preference, read in onCreateView and flipped by
     * toggleOfficial.
     */
    private boolean isOfficialFlag = false;

    /**
     * Capability the hosting activity may implement. switchTab consults it only for the stamp tab:
     * when ready, the calendar child's day panel is hidden; otherwise both the activity and this
     * fragment reset their tab state.
     */
    public interface TabResettable {
        boolean isReady();
        void reset();
    }

    /**
     * Host callbacks for the header back and cancel buttons and the add button, supplied through
     * setListener.
     */
    public interface ScheduleActionListener {
        void onCancelClick();

        void onBackClick();

        void onAddClick();
    }

    /**
     * Dismissing the old dialog first keeps a second request from leaving a progress dialog behind
     * that no later result would close.
     */
    public void showLoadingDialog(int messageId){
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
        loadingDialog = ProgressDialogFragment.newMessageWithBar(messageId, true, false);
        loadingDialog.show(getChildFragmentManager(), "LoadingDialog");
    }

    /**
     * Mirrors isOfficialFlag on the button image; call it after every change to the flag so the
     * icon and the stored preference agree.
     */
    public void updateOfficialIcon() {
        if (this.isOfficialFlag) {
            this.officialButton.setImageResource(DrawableRes.btn_official_on);
            return;
        } else {
            this.officialButton.setImageResource(DrawableRes.btn_official_off);
            return;
        }
    }

    /**
     * Order matters: the flag is flipped, then persisted to the "MPO" preferences, then shown on
     * the icon. Only after that are the visible children refreshed, so anything reading
     * isOfficialSchedule during the refresh sees the new value.
     */
    public void toggleOfficial() {
        this.isOfficialFlag = !this.isOfficialFlag;
        saveOfficialSetting(this.isOfficialFlag);
        updateOfficialIcon();
        refreshTabContent();
    }

    /**
     * tabIndex is set before the switch, so it changes even for the stamp tab, which replaces no
     * fragment. The calendar and list tabs replace the container's child and commit at once.
     */
    void switchTab(int id) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        this.tabIndex = id;
        switch (id) {
            case TAB_CALENDAR:
                fragmentTransaction.replace(IdRes.schedule_container,
                        CalendarFragment.newInstance(), getString(StringRes.tag_calendar));
                fragmentTransaction.commit();
                break;

            case TAB_LIST:
                fragmentTransaction.replace(IdRes.schedule_container,
                        new CalendarPagerFragment(), getString(StringRes.tag_calendar_pager));
                fragmentTransaction.commit();
                break;

            case TAB_STAMP:
                FragmentActivity activity = getActivity();

                if(activity instanceof TabResettable){
                    TabResettable tabResettable = (TabResettable)activity;

                    if (tabResettable.isReady()) {
                        // Assumes the first child fragment is the CalendarFragment; hiding its day
                        // panel is the stamp tab's only effect on the content.
                        CalendarFragment calendarFragment = (CalendarFragment) getChildFragmentManager().getFragments().get(0);
                        calendarFragment.showDayPanel(false);
                    }

                    else{
                        // When the activity is not ready, both sides reset, and resetTab puts
                        // tabIndex back to TAB_CALENDAR, undoing the assignment made at the top.
                        tabResettable.reset();
                        resetTab();
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it shows either the
     * rationale or the system request and returns false, so the caller skips loading now; the
     * outcome of that request is not handled in this method.
     */
    public boolean checkPermissions() {
        // A new checker is built from the current activity on every call, and the cast requires
        // that activity to be an AppCompatActivity.
        this.checker = new PermissionChecker((AppCompatActivity) getActivity());

        if (!this.checker.hasPermission()) {
            if (this.checker.shouldShowRationale()) {
                this.checker.showRationale();
            } else {
                this.checker.requestPermission();
            }
            return false;
        }

        return true;
    }

    /**
     * Empties and drops the list, so getEventList returns null afterwards rather than an empty
     * list.
     */
    public void clearEvents() {
        if (this.eventList != null) {
            this.eventList.clear();
            this.eventList = null;
        }
    }

    /**
     * Collects the account's owner-level Google calendars, then appends every instance from each
     * of them into a fresh eventList. It returns false and forgets the stored account when no such
     * calendar exists. Both queries run synchronously on the calling thread.
     */
    public Boolean loadGoogleCalendars(Context context, String accountName) {
        List<String> ids = new ArrayList<>();
        // The list is replaced before querying, so a failed lookup still leaves an empty list
        // rather than the previous events.
        this.eventList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        String[] CALENDAR_PROJECTION = new String[]{CalendarContract.Calendars._ID};

        // Matches only calendars of the given account whose type is Google and where the user has
        // owner access, so calendars with lower access levels are left out.
        String SELECTION =
                "((account_name = ?) " +
                        "AND(account_type = ?) " +
                        "AND(calendar_access_level = ?))";

        // Arguments bind to the three placeholders in order: account name, account type, then the
        // access level as a string.
        String[] SELECTION_ARGS = new String[]{
                accountName,
                "com.google",
                String.valueOf(CalendarContract.Calendars.CAL_ACCESS_OWNER)};

        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION, SELECTION, SELECTION_ARGS, null);
        // 0: カレンダーID取得
        if (cursor != null) {
            // The loop runs while moveToFirst/moveToNext report a row; an empty result never
            // enters it.
            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    ids.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        // Only non-null IDs were added above, so this branch is taken exactly when at least one
        // calendar matched.
        if (ids.size() > 0 && ids.get(0) != null) {
            // The window bounds are built in the Tokyo zone. set only changes year, month and day,
            // so hour, minute and second come from the current time.
            Calendar min = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            Calendar max = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            min.set(2016, Calendar.JANUARY, 1);
            max.set(2100, Calendar.JANUARY, 1);
            long minMill = min.getTimeInMillis();
            long maxMill = max.getTimeInMillis();

            // Events from every calendar are appended to the same list in calendar order;
            // duplicates are not removed.
            for (int i = 0; i < ids.size(); i++) {
                loadEvents(ids.get(i), minMill, maxMill);
            }

            return true;

        } else {
            // Clearing the stored name means the next onCreateView skips Google calendar loading
            // until an account is saved again.
            new AppPreferences(context, "googleCalendar")
                    .putString("googleAccountName", null);

            showErrorDialog(StringRes.error_account_title, StringRes.error_account_message);

            return false;
        }
    }

    /**
     * Queries the Instances table, which expands recurring events into one row per occurrence
     * within the given range. Each row is converted into a ScheduleData and appended to eventList,
     * so loadGoogleCalendars must create the list first.
     */
    private void loadEvents(String id, long minMill, long maxMill) {
        ContentResolver cr = this.getContext().getContentResolver();
        String[] CALENDAR_PROJECTION = new String[]{
                CalendarContract.Instances._ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_COLOR,
                CalendarContract.Instances.CALENDAR_COLOR,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.ALL_DAY
        };

        String SELECTION =
                "calendar_id = ?";

        String[] SELECTION_ARGS = new String[]{
                id
        };

        // The Instances URI takes the range start and end as two path segments, so the order of
        // these two appends matters.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        ContentUris.appendId(builder, minMill);
        ContentUris.appendId(builder, maxMill);

        Cursor cursor = cr.query(builder.build(), CALENDAR_PROJECTION,
                SELECTION, SELECTION_ARGS, null);

        // No zone is set on the formatter, so it formats in the device's default zone, even though
        // the end date below is adjusted in the Tokyo zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);

        // 0:_id, 1:title, 2:begin, 3:end, 4:eventColor, 5:calendar_color, 6:eventLocation, 7:description, 8:allDay
        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
            long inst_id = cursor.getLong(0);
            String title = cursor.getString(1);

            long st = cursor.getLong(2);
            long end = cursor.getLong(3);
            // Colour falls back in order: event colour, then calendar colour, then the app
            // default, with a stored 0 counting as no colour. For example, event colour 0 and
            // calendar colour 0xFF3366CC gives the calendar colour.
            int color = ColorUtils.getColor(this.getContext(), ColorRes.default_event);

            String eventLocation = cursor.getString(6);
            String description = cursor.getString(7);
            int hasAllDay = cursor.getInt(8);

            if (cursor.getInt(4) != 0) {
                color = cursor.getInt(4);
            } else if (cursor.getInt(5) != 0) {
                color = cursor.getInt(5);
            }

            // The provider's end is the first moment after the event, so the stored end is pulled
            // back inside it: one day for all-day events, one minute otherwise. For example, a
            // timed event ending at 10:00 gets a time part of 095900, while its start is formatted
            // unchanged.
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            date.setTimeInMillis(end);

            String left = simpleDateFormat.format(st);
            String right = null;

            // 終日処理
            if (hasAllDay == 1) {
                date.add(Calendar.DATE, -1);
                right = simpleDateFormat.format(date.getTime());
            } else {
                date.add(Calendar.MINUTE, -1);
                right = simpleDateFormat.format(date.getTime());
            }

            // left and right are the start and the adjusted end, both in yyyyMMddHHmmss form.
            ScheduleData eventData = new ScheduleData(0, title, hasAllDay, left,
                    right, eventLocation, color, description, 1);
            this.eventList.add(eventData);
        }
        cursor.close();
    }

    /**
     * Returns the live list, not a copy; it is null when no Google events were loaded.
     */
    public List getEventList() {
        return this.eventList;
    }

    /**
     * Reads the stored flag on each call and defaults to false when it was never saved.
     */
    public boolean isOfficialSchedule() {
        return new AppPreferences(this.getContext(), "MPO")
                .getBoolean("official_schedule", false);
    }

    public Calendar getSelectedDate() {
        return this.selectedDate;
    }

    /**
     * Only the tab index is saved; onCreateView restores it and relies on the fragment manager to
     * restore the child fragment itself.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tabIndex);
    }

    @Override
    public void onResume() {
        // The screen name is looked up by resource name at runtime through ResourceUtil.
        Resources resources = this.getContext().getResources();

        if (resources != null) {
            AnalyticsHelper.trackScreen(
                    resources.getString(ResourceUtil.getStringId(this.getContext(), "screen_name_schedule")));
        }

        super.onResume();
    }

    /**
     * Highlights the tapped tab and disables it so it cannot be tapped again. Content switches
     * only when the tab differs from tabIndex and fragmentUpdate is true; onCreateView passes
     * false to restore the highlight without replacing the restored child.
     */
    public void selectTab(View v, boolean fragmentUpdate) {

        // Leaving for any tab other than stamp pops the parent back stack when a fragment tagged
        // "stamp" is present there.
        if (isStampShown() && v.getId() != IdRes.tab_stamp) {
            FragmentManager fragmentManager = getParentFragmentManager();
            fragmentManager.popBackStack();
        }

        int index = 0;

        // index follows array position, so it equals the TAB_ code of the matching view.
        for (View tabView : tabViews) {
            if(tabView == v){
                tabView.setSelected(true);
                tabView.setEnabled(false);

                if(tabIndex != index &&fragmentUpdate){
                    switchTab(index);
                }
            } else {
                tabView.setSelected(false);
                tabView.setEnabled(true);
            }
            index++;
        }

        // After the loop, the list tab also marks the stamp button selected and disabled, and the
        // stamp tab does the same to the calendar button. For example, tapping list leaves list
        // and stamp selected, with only calendar tappable.
        if(v == tabViews[TAB_LIST]){
            tabViews[TAB_STAMP].setSelected(true);
            tabViews[TAB_STAMP].setEnabled(false);
        }

        if(v == tabViews[TAB_STAMP]){
            tabViews[TAB_CALENDAR].setSelected(true);
            tabViews[TAB_CALENDAR].setEnabled(false);
        }
    }

    /**
     * Only the stamp button is re-enabled; the calendar and list buttons keep whatever state
     * selectTab left them in.
     */
    public void resetTab() {
        tabIndex = TAB_CALENDAR;
        tabViews[TAB_STAMP].setSelected(false);
        tabViews[TAB_STAMP].setEnabled(true);
    }

    /**
     * The request methods share one pattern: restart the loader with the caller's Bundle, remember
     * the edit dialog when one is given, then show a progress dialog. The Bundle must carry the
     * entry that onCreateLoader reads for that ID.
     */
    public void deleteEvent(Bundle args, ScheduleEditFragment instance) {
        LoaderManager.getInstance(this.getActivity()).restartLoader(LOADER_ID_DELETE, args, this);
        this.scheduleDialog = instance;
        this.showLoadingDialog(StringRes.msg_deleting);
    }

    /**
     * scheduleDialog is left unchanged here, so it keeps any value stored by an earlier request.
     */
    public void deleteRecurringEvent(Bundle args) {
        LoaderManager.getInstance(this.getActivity())
                .restartLoader(LOADER_ID_DELETE_RECURRING, args, this);
        this.showLoadingDialog(StringRes.msg_deleting);
    }

    public void registerEvent(Bundle args, ScheduleEditFragment instance) {
        LoaderManager.getInstance(this.getActivity()).restartLoader(LOADER_ID_REGISTER, args, this);
        this.scheduleDialog = instance;
        this.showLoadingDialog(StringRes.msg_registering);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs for every finished loader. The progress dialog dismissal is posted to the main thread,
     * then each instanceof block first checks for a forced update, and a required update returns
     * before any toast, dialog or refresh.
     */
    public void handleLoaderResult(Loader loaderResult, Boolean isSuccess){
        // The dismissal is queued rather than run immediately, so it happens after this callback
        // returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });

        // Fetch results only produce a toast; the failure path logs the loader's error message
        // through the ApiResultLoader cast.
        if(loaderResult instanceof ScheduleListLoader){
            boolean isUpdateNeeded = showUpdateDialogIfNeeded(loaderResult);
            if (isUpdateNeeded) {
                // バージョンアップデート時のダイアログ表示時は処理を中断
                return;
            }
            if (isSuccess) {
                String message = "取得に成功しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                String message = "取得に失敗しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log(((ApiResultLoader)loaderResult).getErrorMessage());
            }
        }

        // Register and edit share one flow. On success: toast, close the edit dialog if one is
        // stored, and refresh the visible tab. On failure: toast, log, and show the register error
        // dialog, leaving the edit dialog open.
        if(loaderResult instanceof RegisterEventLoader) {
            boolean isUpdateNeeded = showUpdateDialogIfNeeded(loaderResult);
            if (isUpdateNeeded) {
                // バージョンアップデート時のダイアログ表示時は処理を中断
                return;
            }
            if (isSuccess) {
                String message = "登録に成功しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log("schedule registered : id = " +
                        ((RegisterEventLoader) loaderResult).getScheduleId());

                if(scheduleDialog != null){
                    scheduleDialog.dismiss();
                }

                refreshTabContent();
            } else {
                String message = "登録に失敗しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log(((ApiResultLoader)loaderResult).getErrorMessage());
                showErrorDialog(StringRes.error_register_title, StringRes.error_register_message);
            }
        }

        if(loaderResult instanceof EditEventLoader){
            boolean isUpdateNeeded = showUpdateDialogIfNeeded(loaderResult);
            if (isUpdateNeeded) {
                // バージョンアップデート時のダイアログ表示時は処理を中断
                return;
            }
            if(isSuccess){
                String message = "登録に成功しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log("schedule registered : id = EditScheduleApi");

                if(scheduleDialog != null) {
                    scheduleDialog.dismiss();
                }

                refreshTabContent();
            } else {
                String message = "登録に失敗しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log(((ApiResultLoader) loaderResult).getErrorMessage());
                showErrorDialog(StringRes.error_register_title, StringRes.error_register_message);
            }
        }

        // Single deletion mirrors the register flow but shows the delete error texts on failure.
        if(loaderResult instanceof DeleteEventLoader) {
            boolean isUpdateNeeded = showUpdateDialogIfNeeded(loaderResult);
            if (isUpdateNeeded) {
                // バージョンアップデート時のダイアログ表示時は処理を中断
                return;
            }
            if (isSuccess) {
                String message = "削除に成功しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();

                if(scheduleDialog != null){
                    scheduleDialog.dismiss();
                }

                refreshTabContent();
            } else {
                String message = "削除に失敗しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log(((ApiResultLoader)loaderResult).getErrorMessage());
                showErrorDialog(StringRes.error_delete_title, StringRes.error_delete_message);
            }
        }

        // Recurring registration refreshes on success without touching scheduleDialog, and on
        // failure uses the stamp-specific register message.
        if(loaderResult instanceof RegisterRecurringEventLoader) {
            boolean isUpdateNeeded = showUpdateDialogIfNeeded(loaderResult);
            if (isUpdateNeeded) {
                // バージョンアップデート時のダイアログ表示時は処理を中断
                return;
            }
            if (isSuccess) {
                String message = "登録に成功しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                refreshTabContent();
            } else {
                String message = "登録に失敗しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log(((ApiResultLoader)loaderResult).getErrorMessage());
                showErrorDialog(StringRes.error_register_title, StringRes.error_stamp_register_message);
            }
        }

        // Recurring deletion dismisses whatever scheduleDialog holds, a field that
        // deleteRecurringEvent itself never sets.
        if(loaderResult instanceof DeleteRecurringEventLoader) {
            boolean isUpdateNeeded = showUpdateDialogIfNeeded(loaderResult);
            if (isUpdateNeeded) {
                // バージョンアップデート時のダイアログ表示時は処理を中断
                return;
            }
            if (isSuccess) {
                String message = "削除に成功しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                if(scheduleDialog != null){
                    scheduleDialog.dismiss();
                }
                refreshTabContent();
            } else {
                String message = "削除に失敗しました";
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                DebugLog.log(((ApiResultLoader)loaderResult).getErrorMessage());
                showErrorDialog(StringRes.error_delete_title, StringRes.error_stamp_delete_message);
            }
        }
    }

    /**
     * Every loader passed here is cast to ApiResultLoader, so each type created in onCreateLoader
     * must extend it. A required update shows a non-cancelable dialog in the parent fragment
     * manager and returns true so the caller stops.
     */
    private boolean showUpdateDialogIfNeeded(final Loader result) {
        if (((ApiResultLoader)result).isUpdateRequired()){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UpdateDialogFragment dialog = new UpdateDialogFragment();
                    dialog.setCancelable(false);
                    dialog.show(getParentFragmentManager(), "update");
                }
            });
            return true;
        } else {
            return false;
        }
    }

    // エラーダイアログを表示する
    private void showErrorDialog(final int titleRes, final int messageRes){
        // Posted to the main looper so the dialog is shown from the UI thread; it is added without
        // a tag.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageDialogFragment.newWithoutIcon(
                        titleRes, messageRes,
                        DialogButtonType.TYPE_CLOSE).show(getParentFragmentManager(), null);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Same pattern as registerEvent but under LOADER_ID_EDIT, so an edit and a register keep
     * separate loaders.
     */
    public void updateEvent(Bundle args, ScheduleEditFragment instance) {
        LoaderManager.getInstance(this.getActivity()).restartLoader(LOADER_ID_EDIT, args, this);
        this.scheduleDialog = instance;
        this.showLoadingDialog(StringRes.msg_registering);
    }

    public void registerRecurringEvent(Bundle args) {
        LoaderManager.getInstance(this.getActivity())
                .restartLoader(LOADER_ID_REGISTER_RECURRING, args, this);
        this.showLoadingDialog(StringRes.msg_registering);
    }

    /**
     * Finds the child fragment carrying the tag for the current tab, refreshes it and stops at the
     * first match. The stamp tab refreshes the calendar child because switchTab leaves that child
     * in the container; nothing happens when no child carries the expected tag.
     */
    public void refreshTabContent() {
        List fragments = this.getChildFragmentManager().getFragments();

        if (this.tabIndex == TAB_CALENDAR) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) == null) {
                    continue;
                }

                if (((Fragment) fragments.get(i)).getTag()
                        .equals(this.getString(StringRes.tag_calendar))) {
                    ((CalendarFragment) fragments.get(i)).refreshMonth();
                    break;
                }
            }

        } else if (this.tabIndex == TAB_LIST) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) == null) {
                    continue;
                }

                if (((Fragment) fragments.get(i)).getTag()
                        .equals(this.getString(StringRes.tag_calendar_pager))) {
                    ((CalendarPagerFragment) fragments.get(i)).refresh();
                    break;
                }
            }

        } else if (this.tabIndex == TAB_STAMP) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) == null) {
                    continue;
                }

                if (((Fragment) fragments.get(i)).getTag()
                        .equals(this.getString(StringRes.tag_calendar))) {
                    ((CalendarFragment) fragments.get(i)).refreshMonth();
                    break;
                }
            }
        }
    }

    /**
     * titleView exists only between onCreateView and onDestroyView.
     */
    public void setTitle(String month) {
        this.titleView.setText(month);
    }

    /**
     * Written under the same preferences name and key that isOfficialSchedule reads.
     */
    public void saveOfficialSetting(boolean checked) {
        new AppPreferences(this.getContext(), "MPO")
                .putBoolean("official_schedule", checked);
    }

    public void setListener(ScheduleActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedDate(Calendar calendar) {
        selectedDate = calendar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Steps run in this order: load Google events when an account and permission exist, add or
        // restore the calendar child, mark the saved tab, attach the header to the activity's
        // toolbar, wire the buttons, build tabViews, then set the official icon.
        this.rootView = inflater.inflate(LayoutRes.fragment_schedule, container, false);
        Context context = inflater.getContext();
        this.selectedDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));

        String googleAccountName = new AppPreferences(context, "googleCalendar")
                .getString("googleAccountName", null);

        if (googleAccountName != null) {
            // GoogleAccountNameがnullであった場合は、GoogleCalendarの同期を行わないためファンクション自体呼び出さない
            if (checkPermissions()) {
                // アプリ起動時にPermissionがない場合はここにはこない
                loadGoogleCalendars(context, googleAccountName);
            }
        }

        // A fresh start adds the calendar child; after recreation the fragment manager restores
        // the children, so only tabIndex is read back.
        if (savedInstanceState == null) {
            CalendarFragment calendarFragment = new CalendarFragment();
            this.getChildFragmentManager().beginTransaction().add(IdRes.schedule_container, calendarFragment, getString(StringRes.tag_calendar)).commit();
        } else {
            tabIndex = savedInstanceState.getInt("tab");
        }
        // These initial states use findViewById directly because tabViews is not filled until
        // later in this method.
        if (tabIndex == TAB_LIST) {
            ((ImageButton) rootView.findViewById(IdRes.tab_list)).setSelected(true);
            ((ImageButton) rootView.findViewById(IdRes.tab_stamp)).setEnabled(false);
        } else {
            ((ImageButton) rootView.findViewById(IdRes.tab_calendar)).setSelected(true);
        }

        // The header goes into the activity's toolbar, which outlives this view, so onDestroyView
        // must remove it or each recreation would add another header.
        this.toolbar = getActivity().findViewById(IdRes.toolbar);
        this.headerView = inflater.inflate(LayoutRes.header_schedule,
                container, false);
        // Drawables are looked up by name at runtime; getIdentifier returns 0 for an unknown name.
        this.toolbar.setBackgroundResource(this.getResources()
                .getIdentifier("header_none", "drawable", this.getContext().getPackageName()));
        this.toolbar.addView(this.headerView);

        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) this.getActivity())
                .getSupportActionBar()
                .setHomeAsUpIndicator(this.getResources()
                        .getIdentifier("btn_header_back", "drawable", this.getContext().getPackageName()));

        this.titleView = (TextView) this.headerView.findViewById(IdRes.header_title);
        this.headerView.findViewById(IdRes.header_back)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onBackClick();
                        }
                    }
                });
        this.headerView.findViewById(IdRes.header_cancel)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancelClick();
                        }
                    }
                });
        this.rootView.findViewById(IdRes.new_schedule_button)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        ScheduleEditFragment fragment = new ScheduleEditFragment();
                        Bundle args = new Bundle();
                        // The new dialog receives selectedDate as a Serializable under
                        // key_calendar.
                        args.putSerializable(getString(StringRes.key_calendar), selectedDate);
                        fragment.setArguments(args);
                        fragment.show(getChildFragmentManager(), ScheduleEditFragment.class.getSimpleName());
                    }
                });
        this.rootView.findViewById(IdRes.add_button)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddClick();
                        }
                    }
                });

        // Rebuilt on each view creation because onDestroyView nulls the array; these click
        // listeners always request a content switch.
        this.tabViews = new View[3];
        this.tabViews[TAB_CALENDAR] = this.rootView.findViewById(IdRes.tab_calendar);
        this.tabViews[TAB_LIST] = this.rootView.findViewById(IdRes.tab_list);
        this.tabViews[TAB_STAMP] = this.rootView.findViewById(IdRes.tab_stamp);
        for (int i = 0; i < this.tabViews.length; i++) {
            this.tabViews[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectTab(v, true);
                }
            });
        }

        // Restoring the list tab reapplies its paired stamp state without replacing the restored
        // child.
        if (tabIndex == TAB_LIST) {
            selectTab(this.tabViews[TAB_LIST], false);
        }

        this.officialButton = rootView.findViewById(IdRes.official_button);
        // Flag and icon are set from the stored preference before the button becomes clickable.
        this.isOfficialFlag = isOfficialSchedule();
        updateOfficialIcon();
        officialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOfficial(v);
            }
        });
        return this.rootView;
    }


    /**
     * Looks in the parent fragment manager, not the child one, for a fragment tagged "stamp".
     */
    boolean isStampShown() {
        FragmentManager fragmentManager = getParentFragmentManager();
        return fragmentManager.findFragmentByTag("stamp") != null;
    }

    /**
     * Handles header back and cancel when this fragment is registered as the click listener;
     * onCreateView also attaches separate anonymous listeners to the same buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.header_back) {
            if (this.listener != null) {
                this.listener.onBackClick();
            }
        } else if (id == IdRes.header_cancel) {
            if (this.listener != null) {
                this.listener.onCancelClick();
            }
        }
    }

    /**
     * Only opens a yes/no confirmation targeting this fragment, chosen by the stored preference
     * and shown under one of two tags; the flag itself is not changed here.
     */
    public void onClickOfficial(View view) {
        if (this.isOfficialSchedule()) {
            MessageDialogFragment.newWithIconTargeting(this,
                            ResourceUtil.getStringId(this.getContext(), "is_not_official_schedule_dialog_title"),
                            ResourceUtil.getStringId(this.getContext(), "is_official_schedule_dialog_detail"),
                            android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_YESNO)
                    .show(this.getActivity().getSupportFragmentManager(), "is_not_official_schedule");

        } else {
            MessageDialogFragment.newWithIconTargeting(this,
                            ResourceUtil.getStringId(this.getContext(), "is_official_schedule_dialog_title"),
                            ResourceUtil.getStringId(this.getContext(), "is_official_schedule_dialog_detail"),
                            android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_YESNO)
                    .show(this.getActivity().getSupportFragmentManager(), "is_official_schedule");
        }
    }

    /**
     * The header is removed first, while toolbar is still set. Every view and dialog reference is
     * then dropped and tabIndex goes back to the calendar.
     */
    @Override
    public void onDestroyView() {
        this.toolbar.removeView(this.headerView);
        this.listener = null;
        this.loadingDialog = null;
        this.scheduleDialog = null;
        this.titleView = null;
        this.tabViews = null;
        this.tabIndex = TAB_CALENDAR;
        this.selectedDate = null;
        this.eventList = null;
        this.checker = null;
        this.toolbar = null;
        this.headerView = null;
        super.onDestroyView();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Every ID except LOADER_ID_FETCH needs a bundle carrying the entry under key_schedule_data
        // or the stamp under key_stamp.
        // An unknown ID yields null.
        if(id == LOADER_ID_FETCH){
            // Each loader takes its Context from rootView.
            return new ScheduleListLoader(rootView.getContext());
        } else if(id == LOADER_ID_REGISTER) {
            ScheduleData scheduleData = (ScheduleData)bundle.
                    getSerializable(getString(StringRes.key_schedule_data));
            return new RegisterEventLoader(rootView.getContext(), scheduleData);
        } else if(id == LOADER_ID_EDIT){
            ScheduleData scheduleData = (ScheduleData)bundle.
                    getSerializable(getString(StringRes.key_schedule_data));
            return new EditEventLoader(rootView.getContext(), scheduleData);
        } else if(id == LOADER_ID_DELETE){
            ScheduleData scheduleData = (ScheduleData)bundle.
                    getSerializable(getString(StringRes.key_schedule_data));
            return new DeleteEventLoader(rootView.getContext(), scheduleData);
        } else if(id == LOADER_ID_REGISTER_RECURRING){
            StampData stampData = (StampData)bundle.
                    getSerializable(getString(StringRes.key_stamp));
            return new RegisterRecurringEventLoader(rootView.getContext(), stampData);
        } else if(id == LOADER_ID_DELETE_RECURRING){
            StampData stampData = (StampData)bundle.
                    getSerializable(getString(StringRes.key_stamp));
            return new DeleteRecurringEventLoader(rootView.getContext(), stampData);
        } else {
            return null;
        }
    }

    /**
     * Every loader must deliver a Boolean; any other result type fails this cast.
     */
    @Override
    public void onLoadFinished(Loader loaderResult, Object o) {
        handleLoaderResult(loaderResult, (Boolean) o);
    }

    /**
     * Nothing here holds loader data, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader loaderResult) {

    }
}
