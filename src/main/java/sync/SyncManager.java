package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.permission.PermissionChecker;
import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;

/**
 * Readiness of the Google calendar sync of the schedule: the linked account must still be on the
 * device and the calendar read permission granted. Its warning dialogs are tagged so that the
 * schedule screen's dialog handler can tell them apart.
 */
public class SyncManager {

    private final Activity activity;

    public SyncManager(Activity activity) {
        this.activity = activity;
    }

    public boolean isReady() {
        return hasGoogleAccount() && checker().hasPermission();
    }

    /** True when the linked Google account is one of the device's accounts. */
    public boolean hasGoogleAccount() {
        String name = new AppSettings(activity).getGoogleAccountName(activity);
        if (name == null) {
            return false;
        }
        for (Account account : AccountManager.get(activity).getAccountsByType("com.google")) {
            if (name.equals(account.name)) {
                return true;
            }
        }
        return false;
    }

    /** The account is there, the permission is not: explains and then asks for it. */
    public void showWarningDialog1() {
        show(R.string.google_calendar_permission_warning_1, DialogButtonType.TYPE_CLOSE, "google_calendar_read_permission_warning_1");
    }

    /** The account is gone: the sync is switched off. */
    public void showWarningDialog2() {
        show(R.string.google_calendar_permission_warning_2, DialogButtonType.TYPE_CLOSE, "google_calendar_read_permission_warning_2");
    }

    /** The permission was refused: ask again, or switch the sync off. */
    public void showWarningDialog3() {
        show(R.string.google_calendar_permission_warning_3, DialogButtonType.TYPE_YESNO, "google_calendar_read_permission_warning_3");
    }

    public void onWarning1Confirmed() {
        checker().requestPermission();
    }

    public void onWarning3Confirmed() {
        checker().requestPermission();
    }

    public void onPermissionDenied() {
        showWarningDialog3();
    }

    private PermissionChecker checker() {
        return new PermissionChecker((AppCompatActivity) activity);
    }

    private void show(int message, DialogButtonType type, String tag) {
        MessageDialogFragment.newWithoutIcon(R.string.google_calendar_sync_title, message, type)
                .show(((AppCompatActivity) activity).getSupportFragmentManager(), tag);
    }
}
