package app.callback;

/**
 * Given to BaseActivity.setSdCardCallback: runs the waiting action once storage access is
 * granted.
 */
public interface ResultCallback {
    void onSdPermissionAgreed();
}
