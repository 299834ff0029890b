package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.dialog.type.DialogButtonType;
import app.util.ResourceUtil;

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
        AlertDialog.Builder builder = new AlertDialog.Builder(b0());
        // タイトル表示
        int title = ResourceUtil.getStringId(i0(), "update_title");
        // メッセージ表示
        int message = ResourceUtil.getStringId(i0(), "update_message");
        // Arguments are not read here, so every factory or Builder setting is ignored by this
        // dialog.
        DialogButtonType type = DialogButtonType.TYPE_CLOSE;

        // タイトル表示
        builder.l(title)
                .f(message);

        // ボタン設定
        builder.setPositiveButton(ResourceUtil.getStringId(i0(), "label_update"), this);
        // Both buttons go to the inherited onClick, which forwards which to a DialogCallback
        // target and activity.
        builder.setNegativeButton(ResourceUtil.getStringId(i0(), "close"), this);

        AlertDialog dialog = builder.create();
        return dialog;
    }
}
