/*
 * Shows a fixed update prompt whose title, message and button labels are looked up by resource
 * name when the dialog is created, and it ignores any arguments. It replaces the parent's
 * onCreateDialog but keeps this fragment as the click listener, so presses still go through the
 * inherited onClick to a DialogCallback target or activity.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.dialog.type.DialogButtonType;
import util.ResourceUtil;

/**
 * 更新ダイアログ.
 *
 */
public class UpdateDialogFragment extends MessageDialogFragment {
    /** (non-Javadoc).
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // ダイアログ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // タイトル表示
        int title = ResourceUtil.getStringId(getContext(), "update_title");
        // メッセージ表示
        int message = ResourceUtil.getStringId(getContext(), "update_message");
        DialogButtonType type = DialogButtonType.TYPE_CLOSE;

        // タイトル表示
        builder.setTitle(title)
                .setMessage(message);

        // ボタン設定
        builder.setPositiveButton(ResourceUtil.getStringId(getContext(), "label_update"), this);
        // The negative button carries the close label, so receivers see BUTTON_POSITIVE for update
        // and BUTTON_NEGATIVE for close.
        builder.setNegativeButton(ResourceUtil.getStringId(getContext(), "close"), this);

        return builder.create();
    }
}
