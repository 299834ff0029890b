/*
 * Builds alert dialogs whose title, message, icon and buttons are chosen through a Bundle of
 * arguments, which one of the static factory methods or the nested Builder fills in.
 * onCreateDialog reads that Bundle back and uses a default for any key that is missing or not
 * positive. It creates an AlertDialog whose buttons all report to this fragment. onClick and
 * onCancel then pass the event first to the target fragment and then to the hosting activity, each
 * only if it implements DialogCallback. The arguments must therefore be set before the dialog is
 * shown, and a target or host must implement DialogCallback to hear the result.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.log.ResourceKeys;

/**
 * メッセージを表示するダイアログ.
 *
 */
public class MessageDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    /**
     * Request code passed to setTargetFragment by all three Targeting factories, so a target
     * fragment cannot tell these dialogs apart by request code.
     */
    protected static final int TARGET_REQUESTCODE_DEFAULT = 300;

    /**
     * メッセージ設定.
     *
     * @param key
     *            リソースキー
     */
    public static MessageDialogFragment newMessage(int key) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        // Only the message key is stored, so onCreateDialog uses the default title, the alert
        // icon, a single close button from the TYPE_CLOSE default, and cancelable true.
        args.putInt("message", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ボタンテキスト設定.
     *
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            リソースキー（メッセージ）
     * @param alertResource
     *            リソースキー（アイコン）
     * @param positive
     *            リソースキー（ポジティブボタン）
     * @param negative
     *            リソースキー（ネガティブボタン）
     * @param neutral
     *            リソースキー（ニュートラルボタン）
     */
    public static MessageDialogFragment newWithButtons(int title, int message,
                                                       int alertResource, int positive, int negative, int neutral) {
        // Delegates with cancelable true, so the back key and touches outside the dialog can both
        // dismiss it.
        return newWithButtonsCancelable(title, message, alertResource, positive, negative,
                neutral, true);
    }

    /**
     * ボタンテキスト設定.
     *
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            リソースキー（メッセージ）
     * @param alertResource
     *            リソースキー（アイコン）
     * @param positive
     *            リソースキー（ポジティブボタン）
     * @param negative
     *            リソースキー（ネガティブボタン）
     * @param neutral
     *            リソースキー（ニュートラルボタン）
     * @param cancelable
     *            キャンセル可
     */
    public static MessageDialogFragment newWithButtonsCancelable(int title, int message,
                                                                 int alertResource, int positive, int negative, int neutral,
                                                                 boolean cancelable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("icon", alertResource);
        // A neutral key of 0 means no third button. With neutral 0 the type is TYPE_2BUTTON and no
        // neutral key is stored. With any other value the type is TYPE_3BUTTON and the key is
        // stored, and onCreateDialog reads it back only for that type.
        if (neutral != 0) {
            args.putString("type", DialogButtonType.TYPE_3BUTTON.name());

            args.putInt("neutral", neutral);
        } else {
            args.putString("type", DialogButtonType.TYPE_2BUTTON.name());
        }
        // Positive and negative keys are stored for both types; onCreateDialog reads them only in
        // the TYPE_2BUTTON and TYPE_3BUTTON branches.
        args.putInt("positive", positive);
        args.putInt("negative", negative);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * アイコン有り設定.
     *
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            リソースキー（メッセージ）
     * @param alertResource
     *            リソースキー（アイコン）
     * @param type
     *            ボタンタイプ列挙
     */
    public static MessageDialogFragment newWithIcon(int title, int message,
                                                    int alertResource, DialogButtonType type) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("icon", alertResource);
        // The enum is stored by its name and turned back into the enum with valueOf in
        // onCreateDialog, so the Bundle holds only a plain String.
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アイコン無し設定.
     *
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            リソースキー（メッセージ）
     * @param type
     *            ボタンタイプ列挙
     */
    public static MessageDialogFragment newWithoutIcon(int title, int message,
                                                       DialogButtonType type) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        // noicon makes onCreateDialog skip setIcon entirely. Without it the default alert icon
        // would still appear, because an absent icon key keeps that default.
        args.putBoolean("noicon", true);
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アイコン有り設定.
     *
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            メッセージ（文字列）
     * @param alertResource
     *            リソースキー（アイコン）
     * @param type
     *            ボタンタイプ列挙
     */
    public static MessageDialogFragment newWithMessageString(int title, String message,
                                                             int alertResource, DialogButtonType type) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        // A non-null message_str overrides any message resource key when onCreateDialog sets the
        // text.
        args.putString("message_str", message);
        args.putInt("icon", alertResource);
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アイコン無し設定.
     *
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            メッセージ（文字列）
     * @param type
     *            ボタンタイプ列挙
     * @param cancelable
     *            キャンセル可
     */
    public static MessageDialogFragment newWithoutIconMessageString(int title, String message,
                                                                    DialogButtonType type, boolean cancelable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("message_str", message);
        args.putBoolean("noicon", true);
        args.putString("type", type.name());
        // Unlike newWithMessageString, this factory also stores cancelable, so the dialog can be
        // made non-cancelable.
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * メッセージ設定.
     *
     * @param message
     *            リソースキー（メッセージ）
     * @param cancelable
     *            ダイアログキャンセル可
     */
    public static MessageDialogFragment newMessageCancelable(int message, boolean cancelable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        // Like newMessage but with an explicit cancelable flag; title, icon and buttons fall back
        // to their defaults.
        args.putInt("message", message);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アイコン有り設定.
     *
     * @param target
     *            ターゲットフラグメント
     * @param title
     *            リソースキー（タイトル）
     * @param message
     *            リソースキー（メッセージ）
     * @param alertResource
     *            リソースキー（アイコン）
     * @param type
     *            ボタンタイプ列挙
     */
    public static MessageDialogFragment newWithIconTargeting(Fragment target, int title,
                                                             int message, int alertResource, DialogButtonType type) {
        MessageDialogFragment fragment = newWithIcon(title, message, alertResource, type);
        // The target fragment receives onDialogButton and onDialogCancel before the activity does,
        // provided it implements DialogCallback.
        fragment.setTargetFragment(target, TARGET_REQUESTCODE_DEFAULT);
        return fragment;
    }

    public static MessageDialogFragment newMessageCancelableTargeting(Fragment target,
                                                                      int message, boolean cancelable) {
        // Builds on newMessageCancelable, so the dialog keeps the default title, icon and close
        // button.
        MessageDialogFragment fragment = newMessageCancelable(message, cancelable);
        fragment.setTargetFragment(target, TARGET_REQUESTCODE_DEFAULT);
        return fragment;
    }

    public static MessageDialogFragment newMessageStringTargeting(Fragment target, String message) {
        // Builds on newMessageString, so only a string message is set and the title, icon, close
        // button and cancelable true all come from the defaults.
        MessageDialogFragment fragment = newMessageString(message);
        fragment.setTargetFragment(target, TARGET_REQUESTCODE_DEFAULT);
        return fragment;
    }


    public static MessageDialogFragment newMessageString(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message_str", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * オブジェクトビルダー.
     */
    public static class Builder {

        /**
         * Holds the arguments that build() attaches, using the same keys as the factory methods,
         * so any key left unset takes the onCreateDialog default.
         */
        Bundle args;

        public Builder() {
            this.args = new Bundle();
        }

        /**
         * フラグメント生成.
         *
         * @return クラスインスタンス
         */
        public MessageDialogFragment build() {
            MessageDialogFragment fragment = new MessageDialogFragment();
            // There is no target fragment here, so button and cancel events reach only a hosting
            // activity that implements DialogCallback.
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * キャンセル可.
         *
         * @param cancelable
         *            キャンセル可
         * @return ビルダー
         */
        public Builder setCancelable(boolean cancelable) {
            args.putBoolean("cancelable", cancelable);
            return this;
        }

        /**
         * アイコン設定.
         *
         * @param resId
         *            アイコンリソースキー
         * @return ビルダー
         */
        public Builder setIcon(int resId) {
            args.putInt("icon", resId);
            return this;
        }

        /**
         * メッセージ設定.
         *
         * @param message
         *            メッセージ（文字列）
         * @return ビルダー
         */
        public Builder setMessage(String message) {
            args.putString("message_str", message);
            return this;
        }

        /**
         * タイトル設定.
         *
         * @param resId
         *            タイトルリソースキー
         * @return ビルダー
         */
        public Builder setTitle(int resId) {
            args.putInt("title", resId);
            return this;
        }

        /**
         * ダイアログタイプ.
         *
         * @param type
         *            ボタンタイプ
         * @return ビルダー
         */
        public Builder setType(DialogButtonType type) {
            // Only a type whose name was stored can be restored; for TYPE_2BUTTON or TYPE_3BUTTON
            // the label keys are not set by this builder.
            args.putString("type", type.name());
            return this;
        }
    }

    /** (non-Javadoc).
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ダイアログ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // タイトル表示
        int title = ResourceKeys.defaultTitle;
        // メッセージ表示
        String message_str = null;
        // These defaults stay in effect when there are no arguments or a key is missing, 0 or
        // negative.
        int message = ResourceKeys.defaultMessage;
        // アイコン表示
        int icon = android.R.drawable.ic_dialog_alert;
        // アイコン表示（なし）
        boolean noicon = false;

        // ボタン表示
        DialogButtonType type = DialogButtonType.TYPE_CLOSE;

        Bundle bundle = getArguments();
        if (bundle != null) {
            int titlerec = bundle.getInt("title", 0);
            // Only a positive id replaces the default. A missing key reads as 0, so the default
            // title stays.
            if (titlerec > 0) {
                title = titlerec;
            }

            int messagerec = bundle.getInt("message", 0);
            if (messagerec > 0) {
                message = messagerec;
            }

            // Null when no string was stored, which sends the text setup below to the resource
            // message branch.
            message_str = bundle.getString("message_str");

            int iconrec = bundle.getInt("icon", 0);
            if (iconrec > 0) {
                icon = iconrec;
            }

            // A missing noicon key reads as false, so the icon is shown.
            noicon = bundle.getBoolean("noicon");
            // When no type was stored, the default's own name is the fallback, so valueOf receives
            // TYPE_CLOSE. A stored string that names no constant makes valueOf throw
            // IllegalArgumentException.
            type = DialogButtonType.valueOf(bundle.getString("type", type.name()));
        }

        // タイトル表示
        builder.setTitle(title);
        // メッセージ表示
        if (message_str != null) {
            // A string message takes priority over a resource id. For example,
            // newWithMessageString stores only message_str, so that text is shown and the int
            // message is never used.
            builder.setMessage(message_str);
        } else {
            builder.setMessage(message);
        }

        // アイコン表示
        if (!noicon) {
            // The icon is either a positive id from the arguments or
            // android.R.drawable.ic_dialog_alert.
            builder.setIcon(icon);
        }

        // ボタン表示
        if (type == DialogButtonType.TYPE_CLOSE) {
            // Each branch passes this fragment as the listener, so every click reaches onClick
            // with the standard which value. A close button sends BUTTON_NEUTRAL, Yes or OK sends
            // BUTTON_POSITIVE, and No or Cancel sends BUTTON_NEGATIVE.
            builder.setNeutralButton(ResourceKeys.labelClose, this);
        } else if (type == DialogButtonType.TYPE_YESNO) {
            builder.setPositiveButton(ResourceKeys.labelYes, this);
            builder.setNegativeButton(ResourceKeys.labelNo, this);
        } else if (type == DialogButtonType.TYPE_OKCANCEL) {
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
        } else if (type == DialogButtonType.TYPE_2BUTTON) {
            // Custom labels are read straight from the Bundle. newWithButtonsCancelable stores
            // positive and negative for both types and stores neutral only for TYPE_3BUTTON.
            builder.setPositiveButton(bundle.getInt("positive"), this);
            builder.setNegativeButton(bundle.getInt("negative"), this);
        } else if (type == DialogButtonType.TYPE_3BUTTON) {
            builder.setPositiveButton(bundle.getInt("positive"), this);
            builder.setNegativeButton(bundle.getInt("negative"), this);
            builder.setNeutralButton(bundle.getInt("neutral"), this);
        }

        // cancelable defaults to true when it was not stored. The same flag is set on the builder,
        // on the DialogFragment (which governs back-key cancel for a fragment-hosted dialog) and
        // on outside touches, so one value controls all three ways to cancel.
        boolean cancelable = bundle.getBoolean("cancelable", true);
        builder.setCancelable(cancelable);
        setCancelable(cancelable);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    /** (non-Javadoc).
     * {@inheritDoc}
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass runs first. Then the target fragment is told before the activity, and
        // either, both or neither may be notified depending on which implements DialogCallback.
        super.onCancel(dialog);

        Fragment target = getTargetFragment();
        if (target instanceof DialogCallback) {
            ((DialogCallback)target).onDialogCancel(dialog);
        }

        Activity activity = getActivity();
        if (activity instanceof DialogCallback) {
            ((DialogCallback)activity).onDialogCancel(dialog);
        }
    }

    /** (non-Javadoc).
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which value from the AlertDialog is passed on unchanged, so a receiver tells buttons
        // apart by it. Here the target fragment is told before the activity.
        Fragment target = getTargetFragment();
        if (target instanceof DialogCallback) {
            ((DialogCallback)target).onDialogButton(dialog, which);
        }

        Activity activity = getActivity();
        if (activity instanceof DialogCallback) {
            ((DialogCallback)activity).onDialogButton(dialog, which);
        }
    }

}
