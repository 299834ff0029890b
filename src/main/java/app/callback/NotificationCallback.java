package app.callback;

/**
 * Given to BaseActivity.setNotificationCallback: runs the waiting action once notifications are
 * allowed.
 */
public interface NotificationCallback {
    void onNotificationPermissionAgreed();
}
