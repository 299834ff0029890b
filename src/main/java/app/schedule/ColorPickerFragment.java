/*
 * Shows a title-less dialog of colour buttons and reports the colour the user taps. Each palette
 * button, including the default one, resolves its colour resource with ColorUtils.getColor, passes
 * the int to sendColor and then dismisses the dialog. The close button only dismisses. The caller
 * must register a Listener through setListener before any palette button is tapped, because
 * sendColor calls the stored listener with no null check.
 */
package app.schedule;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util2.ColorUtils;

public class ColorPickerFragment extends DialogFragment {
    
    // 色選択用リスナーです。
    private Listener listener;

    public static ColorPickerFragment newInstance() {
        ColorPickerFragment fragment = new ColorPickerFragment();
        return fragment;
    }

    /**
     * Wraps the colour int in a Bundle under "KEY_COLOR". ScheduleEditFragment.onColorPicked reads
     * it back with the same key, so both sides must change together.
     */
    private void sendColor(int colorCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_COLOR", colorCode);
        this.listener.onColorPicked(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.dialog_color_picker, null);
        Dialog dialog = new Dialog(getActivity());
        // A window feature must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);

        view.findViewById(IdRes.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(IdRes.btn_palette_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_1)));
                dismiss();
            }
        });
        view.findViewById(IdRes.btn_palette_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_2)));
                dismiss();
            }
        });
        view.findViewById(IdRes.btn_palette_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_3)));
                dismiss();
            }
        });
        view.findViewById(IdRes.btn_palette_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_4)));
                dismiss();
            }
        });
        view.findViewById(IdRes.btn_palette_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_5)));
                dismiss();
            }
        });
        view.findViewById(IdRes.btn_palette_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_6)));
                dismiss();
            }
        });
        // The default button also sends a concrete colour int. So the receiver cannot tell a
        // default pick from a palette pick by the value alone.
        view.findViewById(IdRes.btn_palette_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_default)));
                dismiss();
            }
        });
        view.findViewById(IdRes.btn_palette_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColor(ColorUtils.getColor(getContext(), (ColorRes.palette_color_7)));
                dismiss();
            }
        });
        return dialog;
    }

    /**
     * The field is assigned before the check. For a parameter typed Listener, instanceof is false
     * only for null, so a null argument is stored and then rejected with a ClassCastException.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (!(listener instanceof Listener)) {
            throw new ClassCastException("実装エラー");
        }
    }

    /**
     * Only delegates. The listener is never taken from the context, so setListener is the only way
     * one is supplied.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public interface Listener {
        void onColorPicked(Bundle bundle);
    }
}
