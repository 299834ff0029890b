/*
 * Guides an activity through the storage permission flow for one of four scenarios.
 * requestStoragePermission records in the "permissions" preferences that a request was made and
 * asks for read and write storage; hasStoragePermission reads that flag together with the
 * rationale state. The three warning dialogs pick scenario-specific messages and fragment tags,
 * hasRequiredPermissions reports whether both permissions are held, and openAppSettings sends the
 * user to the app's system settings page.
 */
package app.storage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.log.ResourceKeys;

public class StoragePermissionHelper
{

    /**
     * Selects messages, dialog tags and the request code; CacheDownload has no case of its own and
     * uses the default branches.
     */
    public enum PermissionScenario {

        CacheDownload,

        PublicPicture,

        CacheClear,

        TakePicture;
    }


    /**
     * The same pair is requested together and checked one by one in hasRequiredPermissions and the
     * rationale check.
     */
    protected static final String[] REQUIRED_PERMISSIONS =
        { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    protected AppCompatActivity activity;
    protected PermissionScenario scenario;


    public StoragePermissionHelper(AppCompatActivity activity, PermissionScenario scenario) {

        this.activity = activity;
        this.scenario = scenario;
    }


    public boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();

        // Non-removable storage counts as mounted whatever its reported state; removable storage
        // must report MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable()) {
            return true;
        }

        return false;
    }


    // True when the permission was never requested, or a rationale may still be shown.
    public boolean hasStoragePermission() {

        // The external flag is written only by requestStoragePermission, so before the first
        // request this always returns true.
        if (!this.activity.getSharedPreferences("permissions", 0).getBoolean("external", false)) {
            return true;
        }

        // From API 33 on, the rationale check is skipped and the result is true.
        if (Build.VERSION.SDK_INT < 33) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, "android.permission.READ_EXTERNAL_STORAGE") || ActivityCompat.shouldShowRequestPermissionRationale(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                return true;
            }


            return false;
        }

        return true;
    }


    public boolean hasRequiredPermissions() {

        // From API 29 on, both permissions are treated as held; below it, either one being denied
        // (-1, PERMISSION_DENIED) gives false.
        if (Build.VERSION.SDK_INT >= 29) {
            return true;
        }

        return !(ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") == -1 ||
                 ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == -1);
    }


    public void openAppSettings() {

        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", this.activity.getPackageName(), null);
        intent.setData(uri);

        this.activity.startActivity(intent);


        int prompt = ResourceKeys.permissionSettingsToast;

        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity.getApplicationContext(), prompt, 1)
            .show();
    }


    public void requestStoragePermission() {

        SharedPreferences sharedPref = this.activity.getSharedPreferences("permissions", 0);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("external", true);
        // commit writes synchronously, so the flag is stored before the permission request starts
        // and hasStoragePermission sees it afterwards.
        editor.commit();

        int requestCode = 200;

        // The result comes back to the activity's onRequestPermissionsResult with this code: 202
        // for TakePicture and 200 for every other scenario.
        if (this.scenario == PermissionScenario.TakePicture) {
            requestCode = 202;
        }


        ActivityCompat.requestPermissions(this.activity, REQUIRED_PERMISSIONS, requestCode);
    }


    public void showWarningDialog1() {

        String warningId;

        int messageId;

        // TakePicture uses its own diary tag and message; the other three scenarios share the tag
        // permission_warning_1 and differ only in the message.
        switch (this.scenario) {

            case PublicPicture:
            warningId = "permission_warning_1";
            messageId = ResourceKeys.permissionWarning1Picture;
            break;

            case CacheClear:
            warningId = "permission_warning_1";
            messageId = ResourceKeys.permissionWarning1CacheClear;
            break;

            case TakePicture:
            warningId = "permission_warning_forDiary_1";
            messageId = ResourceKeys.permissionWarning1Diary;
            break;

            default:
            warningId = "permission_warning_1";
            messageId = ResourceKeys.permissionWarning1Download;
            break;
        }



        // Shown with an info icon and a single close button, under the chosen tag in the
        // activity's fragment manager.
        MessageDialogFragment dialog =
            MessageDialogFragment.newWithIcon(ResourceKeys.permissionInfoTitle, messageId, android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_CLOSE);

        dialog.show(this.activity.getSupportFragmentManager(), warningId);
    }


    public void showWarningDialog2() {

        String warningId;

        int messageId;

        // Same scenario mapping as the first dialog, with the _2 tags and an alert title and icon.
        switch (this.scenario) {

            case PublicPicture:
            warningId = "permission_warning_2";
            messageId = ResourceKeys.permissionWarning2Picture;
            break;

            case CacheClear:
            warningId = "permission_warning_2";
            messageId = ResourceKeys.permissionWarning2CacheClear;
            break;

            case TakePicture:
            warningId = "permission_warning_forDiary_2";
            messageId = ResourceKeys.permissionWarning2Diary;
            break;

            default:
            warningId = "permission_warning_2";
            messageId = ResourceKeys.permissionWarning2Download;
            break;
        }



        MessageDialogFragment dialog =
            MessageDialogFragment.newWithIcon(ResourceKeys.permissionAlertTitle, messageId, android.R.drawable.ic_dialog_alert, DialogButtonType.TYPE_CLOSE);
        dialog.show(this.activity.getSupportFragmentManager(), warningId);
    }


    public void showWarningDialog3() {

        String warningId;

        int messageId;

        switch (this.scenario) {

            case PublicPicture:
            warningId = "permission_warning_3";
            messageId = ResourceKeys.permissionWarning3Picture;
            break;

            case CacheClear:
            warningId = "permission_warning_3";
            messageId = ResourceKeys.permissionWarning3CacheClear;
            break;

            case TakePicture:
            warningId = "permission_warning_forDiary_3";
            messageId = ResourceKeys.permissionWarning3Diary;
            break;

            default:
            warningId = "permission_warning_3";
            messageId = ResourceKeys.permissionWarning3Download;
            break;
        }



        // Unlike the first two dialogs, this one has positive and negative buttons.
        MessageDialogFragment dialog =
            MessageDialogFragment.newWithButtons(ResourceKeys.permissionAlertTitle, messageId, android.R.drawable.ic_dialog_alert, ResourceKeys.dialogPositiveLabel,
                                                 ResourceKeys.dialogNegativeLabel, 0);

        dialog.show(this.activity.getSupportFragmentManager(), warningId);
    }
}
