package app.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import sync.SyncManager;

/**
 * The calendar read permission that the schedule needs to show the device's Google calendar.
 * The answer comes back to the activity under request code 201.
 */
public class PermissionChecker {

    public static final int REQUEST_CODE = 201;

    private final AppCompatActivity activity;

    public PermissionChecker(AppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR);
    }

    /** Explains the permission first; the activity asks again when the user agrees. */
    public void showRationale() {
        new SyncManager(activity).showWarningDialog3();
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, REQUEST_CODE);
    }
}
