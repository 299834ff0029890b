/*
 * Manages the notification posting permission for one activity. requestPermission records a
 * "callNotification" flag in the "permissions" preferences before asking the system, and
 * shouldShowRationale reads that flag back to tell a first request from a repeat one.
 * isPermissionGranted checks the runtime grant, openAppSettings sends the user to the app's system
 * settings page, and three methods show message dialogs under distinct fragment tags. A separate
 * resetting flag is set true on the settings route and false by the close and alert warnings.
 */
package app.scheme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import jp.co.sylalio.conanportal.android.app.R;
import app.util.AppPreferences;

public final class NotificationPermissionHelper {
    /**
     * Empty holder with no members.
     */
    public static final Companion companion = new Companion(null);
    private final String notificationKey = "callNotification";
    private final String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
    private AppCompatActivity target;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public NotificationPermissionHelper(AppCompatActivity target) {
        Intrinsics.checkNotNullParameter(target, "target");
        this.target = target;
    }

    /**
     * Returns true before the first request, because the flag is still false, and afterwards only
     * when the system says a rationale should be shown. False therefore means a request was
     * already made and the system will not explain it again.
     */
    public final boolean shouldShowRationale() {
        SharedPreferences mPreferences = this.target.getSharedPreferences("permissions", 0);
        Intrinsics.checkNotNullExpressionValue(mPreferences, "mTarget.getSharedPrefere…E, Activity.MODE_PRIVATE)");
        // Never requested yet, so the request may still be shown
        if (!mPreferences.getBoolean(this.notificationKey, false)) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.target, "android.permission.POST_NOTIFICATIONS")) {
            return true;
        }
        return false;
    }

    public final boolean isPermissionGranted() {
        // Below API 33 there is no runtime grant for this permission, so it counts as granted;
        // from 33 on, any check result other than -1 counts as granted.
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this.target, "android.permission.POST_NOTIFICATIONS") != -1) {
            return true;
        }
        return false;
    }

    /**
     * After the settings screen is launched, a long toast explains what to change and the
     * resetting flag is stored as true.
     */
    public final void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri fromParts = Uri.fromParts("package", this.target.getPackageName(), null);
        Intrinsics.checkNotNullExpressionValue(fromParts, "fromParts(\"package\", mTarget.packageName, null)");
        intent.setData(fromParts);
        this.target.startActivity(intent);
        Toast.makeText(this.target.getApplicationContext(), R.string.call_notification_permission_warning_txt, 1).show();
        saveResettingFlag(true);
    }

    /**
     * The flag is written with apply before the system request, so shouldShowRationale treats the
     * permission as requested even if no result ever arrives. The result returns to the activity
     * under request code 601.
     */
    public final void requestPermission() {
        SharedPreferences.Editor mPrefsEdit = this.target.getSharedPreferences("permissions", 0).edit();
        Intrinsics.checkNotNullExpressionValue(mPrefsEdit, "mTarget.getSharedPrefere…vity.MODE_PRIVATE).edit()");
        mPrefsEdit.putBoolean(this.notificationKey, true);
        mPrefsEdit.apply();
        ActivityCompat.requestPermissions(this.target, this.permissions, 601);
    }

    public final void showPermissionWarning() {
        DialogFragment dialog = MessageDialogFragment.newWithIcon(R.string.permission_dialog_title, R.string.call_notification_not_allow, android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_CLOSE);
        Intrinsics.checkNotNullExpressionValue(dialog, "newInstance(\n           …rorDialogType.TYPE_CLOSE)");
        dialog.show(this.target.getSupportFragmentManager(), "call_notification_permission_warning_1");
    }

    /**
     * Both this method and showAlertWarning reset the flag to false before showing a dialog; this
     * one offers only a close button, while showAlertWarning offers retry and close.
     */
    public final void showCloseWarning() {
        saveResettingFlag(false);
        DialogFragment dialog = MessageDialogFragment.newWithIcon(R.string.permission_dialog_title, R.string.call_notification_not_allow_zw, android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_CLOSE);
        Intrinsics.checkNotNullExpressionValue(dialog, "newInstance(\n           …rorDialogType.TYPE_CLOSE)");
        dialog.show(this.target.getSupportFragmentManager(), "call_notification_permission_warning_zw2");
    }

    public final void showAlertWarning() {
        saveResettingFlag(false);
        DialogFragment dialog = MessageDialogFragment.newWithButtons(R.string.permission_dialog_title, R.string.call_notification_not_allow_zw, android.R.drawable.ic_dialog_alert, R.string.retry, R.string.close, 0);
        Intrinsics.checkNotNullExpressionValue(dialog, "newInstance(\n           …       R.string.close, 0)");
        dialog.show(this.target.getSupportFragmentManager(), "call_notification_permission_warning_3");
    }

    /**
     * Creates a new AppPreferences on each call and passes the same string as both the constructor
     * argument and the key.
     */
    public final void saveResettingFlag(boolean flag) {
        new AppPreferences(this.target, "callNotificationResetting").putBoolean("callNotificationResetting", flag);
    }
}
