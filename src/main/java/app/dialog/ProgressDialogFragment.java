/*
 * Shows a progress dialog whose message comes from a string resource and whose bar is either a
 * spinner or a horizontal bar. The static factories set these options as arguments. onCreateDialog
 * inflates the layout, copies the arguments into the fields, makes one bar visible and keeps that
 * bar in progressBar. When the dialog is cancelled, the activity and then the target fragment are
 * told through DismissListener if they implement it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.log.ResourceIds;
import app.log.ResourceKeys;
import app.log.ViewIds;

/**
 * Progress Dialog の実装.
 *
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * ダイアログ消去リスナー.
     */
    public interface DismissListener {
        /**
         * ダイアログがキャンセルされた際に呼び出されるコールバック.
         *
         * @param dialog
         *            キャンセルされたダイアログ
         */
        void onDismissed(DialogFragment dialog);
    }

    /**
     * Defaults used when the matching argument key is absent. For example, newCancelable stores
     * only cancelable, so its dialog shows this default message with the spinner.
     */
    private int messageResId = ResourceKeys.defaultProgressMessage;
    private boolean cancelable = false;
    private boolean showBar = false;
    private static Bundle createArgs(int messageResId, boolean cancelable, boolean showBar) {
        Bundle args = new Bundle();
        args.putInt("messageResId", messageResId);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("bar", showBar);
        return args;
    }

    private static Bundle createCancelableArgs(boolean cancelable) {
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        return args;
    }

    public static ProgressDialogFragment newMessage(int messageResId, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(createArgs(messageResId, cancelable, false));
        return fragment;
    }

    public static ProgressDialogFragment newMessageWithBar(int messageResId,
            boolean cancelable, boolean showBar) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(createArgs(messageResId, cancelable, showBar));
        return fragment;
    }

    public static ProgressDialogFragment newCancelable(boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(createCancelableArgs(cancelable));
        return fragment;
    }

    /** (non-Javadoc).
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // プログレスダイアログ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // レイアウト生成
        View v = getActivity().getLayoutInflater()
                .inflate(ResourceIds.progressDialogLayout, null);
        builder.setView(v);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("messageResId")) {
                messageResId = args.getInt("messageResId");
            }
            // Read with false as the fallback, so a Bundle without the key gives a dialog that
            // cannot be cancelled.
            cancelable = args.getBoolean("cancelable", false);
            if (args.containsKey("bar")) {
                showBar = args.getBoolean("bar", false);
            }
        }

        TextView message = v.findViewById(ViewIds.progressMessage);
        // getString resolves the id when the dialog is created, so messageResId must name a string
        // resource.
        message.setText(getString(messageResId));

        builder.setCancelable(cancelable);
        // Both the builder and the fragment flags are set, and outside touches are set further
        // down, so false blocks the back key and outside taps alike.
        setCancelable(cancelable);

        ProgressBar normalBar = v.findViewById(ViewIds.progressSpinner);
        ProgressBar horizontalBar = v.findViewById(ViewIds.progressHorizontal);
        // true hides the spinner and shows the horizontal bar; false does the reverse, so exactly
        // one bar is visible.
        if (showBar) {
            normalBar.setVisibility(View.GONE);
            horizontalBar.setVisibility(View.VISIBLE);
            progressBar = horizontalBar;
        } else {
            normalBar.setVisibility(View.VISIBLE);
            horizontalBar.setVisibility(View.GONE);
            progressBar = normalBar;
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The activity is told before the target fragment, the reverse of MessageDialogFragment's
        // order, and both are told before the superclass cancel runs.
        Activity activity = getActivity();
        if (activity instanceof DismissListener) {
            DismissListener target = (DismissListener) activity;
            target.onDismissed(this);
        }

        Fragment target = getTargetFragment();
        if (target instanceof DismissListener) {
            DismissListener listener = (DismissListener) target;
            listener.onDismissed(this);
        }

        super.onCancel(dialog);
    }

    /**
     * Set in onCreateDialog to whichever bar is visible; it stays null until the dialog has been
     * created.
     */
    ProgressBar progressBar = null;

}
