/*
 * Picks a message for the primary error code of an SslError and wraps it in an AlertDialog with a
 * single close button that cannot be cancelled. The constructor does all the setup and show()
 * displays the result, so show() depends on the constructor having created the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import androidx.appcompat.app.AlertDialog;

import app.log.ResourceKeys;

/**
 * Web エラーダイアログ.
 * <p>
 * 取得したエラーにより、表示するエラーメッセージを変え、ダイアログ形式で表示する.
 * </p>
 *
 */
public class SslErrorDialog {

    private SslErrorHandler handler = null;
    private AlertDialog dialog = null;

    /**
     * クラスコンストラクタ.
     *
     * @param handler
     *            SSL エラー発生時のインスタンス
     * @param error
     *            SSL エラー
     */
    public SslErrorDialog(SslErrorHandler handler, SslError error, Activity activity) {
        super();
        // With a null handler or activity the constructor returns at once, leaving both fields
        // null.
        if (handler == null || activity == null) {
            return;
        }

        String message;
        switch (error.getPrimaryError()) {
        case SslError.SSL_NOTYETVALID:
            message = activity.getString(ResourceKeys.sslErrorNotYetValid);
            break;
        case SslError.SSL_EXPIRED:
            message = activity.getString(ResourceKeys.sslErrorExpired);
            break;
        case SslError.SSL_IDMISMATCH:
            message = activity.getString(ResourceKeys.sslErrorIdMismatch);
            break;
        case SslError.SSL_UNTRUSTED:
            message = activity.getString(ResourceKeys.sslErrorUntrusted);
            break;
        default:
            // Any code not matched above is passed as a format argument, so the unknown-error text
            // can include the number.
            message = activity.getString(ResourceKeys.sslErrorUnknown,
                    error.getPrimaryError());
            break;
        }

        this.handler = handler;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        // A null listener means the button only dismisses the dialog.
        builder.setNeutralButton(activity.getString(ResourceKeys.labelClose), null);

        dialog = builder.create();
        // Cancel and outside-touch dismissal are both turned off, so the close button is the only
        // way to close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 表示.
     */
    public void show() {
        dialog.show();
    }
}
