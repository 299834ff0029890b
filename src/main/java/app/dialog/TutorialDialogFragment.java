/*
 * Shows a full-screen tutorial image without a title, chosen by a key from the arguments. Its
 * close button records the key in AppPreferences, dismisses the dialog and tells a
 * TutorialListener. onAttach picks that listener before onCreateDialog runs, preferring the target
 * fragment over the host context.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.log.ResourceIds;
import app.log.ViewIds;
import app.util.AppPreferences;
import util.ResourceUtil;

/**
 * チュートリアル表示用ダイアログ.
 *
 */
public class TutorialDialogFragment extends DialogFragment {

    /**
     * チュートリアル画面用Listener.
     */
    public interface TutorialListener {
        /**
         * チュートリアル消去.
         */
        void onTutorialClose();
    }

    private TutorialListener listener;

    /**
     * インスタンス.
     */
    public static TutorialDialogFragment newInstance() {
        // The new instance carries no arguments, but onCreateDialog reads the tutorial key from
        // getArguments, so the caller must set them before showing it.
        return new TutorialDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity())
                .inflate(ResourceIds.tutorialDialogLayout, null);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // チュートリアル画像表示
        ImageView image = view.findViewById(ViewIds.tutorialImage);
        Bundle args = getArguments();
        // The Bundle key itself is a string resource looked up by name. Its value becomes part of
        // the drawable name, so a key value k loads img_tutorial_k.
        final String tutorialKey = args.getString(getString(ResourceUtil.getStringId(getContext(), "tutorial_key")));
        int resid = ResourceUtil.getDrawableId(getContext(), "img_tutorial_" + tutorialKey);
        image.setImageResource(resid);

        // 閉じるボタン
        ImageButton close = view.findViewById(ViewIds.tutorialCloseButton);
        int closeKey = ResourceUtil.getDrawableId(getContext(), "btn_tutorial_close");
        close.setImageResource(closeKey);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // チュートリアルキーを保存
                AppPreferences prefs = new AppPreferences(getContext(), "MPO");
                // Marks this tutorial as seen, using the same key value that picked the image.
                prefs.putBoolean(tutorialKey, true);

                dismiss();
                listener.onTutorialClose();
            }
        });

        // The back key and outside taps cannot close the dialog; only the close button can.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The target fragment wins over the context. If neither implements the interface and no
        // listener was set earlier, attaching throws ClassCastException.
        if (getTargetFragment() instanceof TutorialListener) {
            listener = (TutorialListener) getTargetFragment();
        } else if (context instanceof TutorialListener) {
            listener = (TutorialListener) context;
        } else if (listener == null) {
            throw new ClassCastException("実装エラー");
        }
    }
}
