/*
 * Wraps the camera permission flow for one AppCompatActivity: checking the grant, requesting it
 * with request code 600, opening the system app details screen and showing warning dialogs. A
 * "callCameraResetting" boolean stored through AppPreferences is set true when the settings screen
 * is opened and false when a warning dialog is shown. It reads as true when it was never written.
 * requestCameraPermission also records in the "permissions" preferences that the camera was
 * requested before asking the system.
 */
package app.scheme;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.util.AppPreferences;
import jp.co.sylalio.conanportal.android.R;

public final class CameraPermissionHelper {

  private final String permissionKey = "callCamera";
  private final String[] permissions = {Manifest.permission.CAMERA};
  private androidx.appcompat.app.AppCompatActivity mTarget;

  public CameraPermissionHelper(androidx.appcompat.app.AppCompatActivity target) {
    mTarget = target;
  }

  public boolean isCallCameraResetting() {
    AppPreferences pref = new AppPreferences(mTarget, "callCameraResetting");
    return pref.getBoolean("callCameraResetting", true);
  }

  /**
   * Any state other than PERMISSION_DENIED is treated as granted.
   */
  public boolean hasCameraPermission() {
    return androidx.core.content.ContextCompat.checkSelfPermission(mTarget, permissions[0])
        != PackageManager.PERMISSION_DENIED;
  }

  /**
   * Opens the system details screen for this package, shows a long toast, and then sets the
   * resetting flag to true.
   */
  public void openAppSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", mTarget.getPackageName(), null);
    intent.setData(uri);
    mTarget.startActivity(intent);
    Toast.makeText(mTarget.getApplicationContext(), R.string.call_camera_alert6, Toast.LENGTH_LONG)
        .show();
    setResetting(true);
  }

  /**
   * The "callCamera" flag is committed synchronously before the permission request is issued; the
   * grant result comes back to the activity with request code 600.
   */
  public void requestCameraPermission() {
    // save callCamera
    SharedPreferences preferences =
        mTarget.getSharedPreferences("permissions", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(permissionKey, true);
    editor.commit();
    // ask permissions.
    androidx.core.app.ActivityCompat.requestPermissions(mTarget, permissions, 600);
  }

  public void showPermissionDeniedDialog() {
    androidx.fragment.app.DialogFragment dialog = MessageDialogFragment.newWithIcon(R.string.call_camera_dialog_title,
                                                   R.string.call_camera_alert3,
                                                   android.R.drawable.ic_dialog_info,
                                                   DialogButtonType.TYPE_CLOSE);
    dialog.show(mTarget.getSupportFragmentManager(), "call_camera_permission_warning_1");
  }

  /**
   * Both warning variants clear the resetting flag before showing their dialog. They differ in
   * icon, buttons and fragment tag.
   */
  public void showPermissionWarning() {
    setResetting(false);
    androidx.fragment.app.DialogFragment dialog = MessageDialogFragment.newWithIcon(R.string.call_camera_dialog_title,
                                                   R.string.call_camera_with_zw2_qty,
                                                   android.R.drawable.ic_dialog_info,
                                                   DialogButtonType.TYPE_CLOSE);

    dialog.show(mTarget.getSupportFragmentManager(), "call_camera_permission_warning_zw2");
  }

  /**
   * Shows the same message with OK and Close buttons and an alert icon, under its own fragment
   * tag.
   */
  public void showPermissionWarningWithClose() {
    setResetting(false);
    androidx.fragment.app.DialogFragment dialog = MessageDialogFragment.newWithButtons(R.string.call_camera_dialog_title,
                                                     R.string.call_camera_with_zw2_qty,
                                                     android.R.drawable.ic_dialog_alert,
                                                     R.string.ok,
                                                     R.string.close,
                                                     0);
    dialog.show(mTarget.getSupportFragmentManager(), "call_camera_permission_warning_3");
  }

  /**
   * Uses the same store name and key that isCallCameraResetting reads, so the value written here
   * is what that check returns.
   */
  public void setResetting(boolean reset) {
    AppPreferences pref = new AppPreferences(mTarget, "callCameraResetting");
    pref.putBoolean("callCameraResetting", reset);
  }
}
