package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.sylalio.conanportal.android.R;

/**
 * Plays the host's part for the start runner and the start tests: runs the main looper while the
 * app's loaders work on their own threads, and reads back what a screen shows.
 */
public final class HostDriver {

    private HostDriver() {
    }

    /**
     * Runs the main looper, its clock going on 100 ms a round, until the condition holds; false
     * when it did not within the (real) time.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog fragment shown with this tag. */
    public static boolean press(FragmentActivity activity, String tag, int which) {
        DialogFragment fragment = dialog(activity, tag);
        if (fragment == null || !(fragment.getDialog() instanceof AlertDialog)) {
            return false;
        }
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Agrees to the terms in the splash screen's terms dialog, if it shows. */
    public static boolean agreeTerms() {
        Dialog terms = ShadowDialog.getLatestDialog();
        View agree = terms == null || !terms.isShowing() ? null : terms.findViewById(R.id.btn_agree);
        if (agree == null) {
            return false;
        }
        agree.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Answers the notification permission as the device would: the user allows it in the
     * app's own warning, then in the system's request.
     */
    public static boolean allowNotifications(FragmentActivity activity) {
        if (!press(activity, "call_notification_permission_warning_1", DialogInterface.BUTTON_NEUTRAL)) {
            return false;
        }
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(601, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Lets the app's own clock pass, running what the main looper has due meanwhile. */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The dialog fragment with this tag that is showing, or null. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing()) {
            return (DialogFragment) fragment;
        }
        return null;
    }

    /** The screen's visible texts, then those of each dialog showing over it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : showingDialogs(activity)) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        for (Dialog dialog : showingDialogs(activity)) {
            text.append(" + dialog");
        }
        return text.append(" ").append(visibleTexts(activity)).toString();
    }

    private static List<Dialog> showingDialogs(Activity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            collectDialogs(((FragmentActivity) activity).getSupportFragmentManager(), dialogs);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity && !dialogs.contains(dialog)) {
                dialogs.add(dialog);
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing() && !dialogs.contains(latest)) {
            dialogs.add(latest);
        }
        return dialogs;
    }

    private static void collectDialogs(FragmentManager manager, List<Dialog> dialogs) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialogs.add(dialog);
                }
            }
            if (fragment.isAdded()) {
                collectDialogs(fragment.getChildFragmentManager(), dialogs);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            String page = web.getLastLoadedUrl();
            if (page == null && web instanceof PostingWebView) {
                page = ((PostingWebView) web).getLastPosted();
            }
            texts.add("[web] " + page);
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
