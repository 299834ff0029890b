/*
 * Shows the screen for a ringing voice alarm: a background picture chosen at random from the .jpg
 * files in the voice folder, a stop button, and a member button. The member button stays hidden
 * until the alarm is stopped, and then shows only for members. The alarm reaches the same stopped
 * state by a stop press, by restoring saved state, or through the host activity's
 * fromServiceFinish flag. The host must implement NotificationListener and is told of stops and of
 * member-button presses.
 */
package app.alarm3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.web.BaseFragment;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmNotificationActivity;

public class VoiceAlarmNotificationFragment extends BaseFragment {
    /**
     * Callbacks the host activity must provide; onAttach refuses any context that does not
     * implement them.
     */
    public interface NotificationListener {
        void onAlarmStopped();
        void onMemberButtonClicked();
    }

    ImageView backgroundImage;
    ImageButton stopButton;
    ImageButton memberButton;
    private NotificationListener listener;

    /**
     * Set by each stop path and saved under is_alarm_stopped, so a recreated screen keeps the stop
     * button disabled.
     */
    boolean alarmStopped = false;

    /**
     * Returns the absolute paths of files in the voice directory whose names end in lower-case
     * .jpg, so the match is case-sensitive. When listFiles gives null, as for a missing directory,
     * it returns an empty list, so callers need no null check.
     */
    private ArrayList listAlarmImages() {
        ArrayList list = new ArrayList<>();
        String path = AppUtils.getVoiceDir(getAppContext());
        File dir = new File(path);
        File[] fileList = dir.listFiles();
        if (fileList == null) {
            return list;
        }
        for (File f : fileList) {
            if (f.getName().endsWith(".jpg")) {
                list.add(f.getAbsolutePath());
            }
        }
        return list;
    }

    public static VoiceAlarmNotificationFragment newInstance() {
        VoiceAlarmNotificationFragment fragment = new VoiceAlarmNotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks one path with nextInt(size); for example, three files give index 0, 1 or 2. With no
     * pictures it shows the bundled tenbin_bg drawable instead. The view is null-checked because
     * initView may not have found it.
     */
    private void showRandomImage(){
        ArrayList list = listAlarmImages();
        if(list.size() > 0) {
            long seed = System.currentTimeMillis();
            Random rand = new Random(seed);
            int index = rand.nextInt(list.size());
            String path = (String) list.get(index);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A file that cannot be decoded yields null here.
            Bitmap image = BitmapFactory.decodeFile(path, option);
            if(backgroundImage != null) {
                backgroundImage.setImageBitmap(image);
            }
        } else {
            if(backgroundImage != null) {
                backgroundImage.setImageResource(R.drawable.tenbin_bg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a new random background can appear each time the screen returns
        // to the foreground.
        showRandomImage();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Read back in initView when the fragment is recreated.
        state.putBoolean("is_alarm_stopped", alarmStopped);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_voice_alarm_notification;
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Logger2.log("VoiceAlarmNotificationFragment:initView");

        // Any lookup may return null, so each view is null-checked before every use below.
        stopButton = rootView.findViewById(R.id.voice_alarm_cancel_button);
        memberButton = rootView.findViewById(R.id.passport_button);

        backgroundImage = rootView.findViewById(R.id.background_image_view);

        if(stopButton != null) {
            stopButton.setVisibility(View.VISIBLE);
        }
        if(memberButton != null) {
            // Hidden from the start; only updateMemberButton, which runs only on a stop path, can
            // make it visible.
            memberButton.setVisibility(View.INVISIBLE);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop path: mark the alarm stopped, block further presses, show the member
                    // button to members, then tell the host.
                    alarmStopped = true;
                    if (stopButton != null) {
                        stopButton.setEnabled(false);
                    }
                    updateMemberButton();
                    if (listener != null) {
                        listener.onAlarmStopped();
                    }
                }
            });
        }
        if(memberButton != null) {
            memberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberButtonClicked();
                    }
                }
            });
        }
        if(savedInstanceState != null) {
            // Restoring rebuilds only the button state; the listener is not called here.
            alarmStopped = savedInstanceState.getBoolean("is_alarm_stopped");
            if(alarmStopped) {
                if(stopButton != null) {
                    stopButton.setEnabled(false);
                }
                updateMemberButton();
            }
        }

        // This runs after the saved-state restore. When the activity's fromServiceFinish value
        // is true, the full stop path runs, including the listener, and the flag stays set.
        if(getActivity() instanceof VoiceAlarmNotificationActivity) {
            if(((VoiceAlarmNotificationActivity)getActivity()).fromServiceFinish) {
                alarmStopped = true;
                if (stopButton != null) {
                    stopButton.setEnabled(false);
                }
                updateMemberButton();
                if (listener != null) {
                    listener.onAlarmStopped();
                }
            }
        }
    }

    /**
     * Returns at once when the fragment has no Context, as when it is detached. Otherwise it reads
     * membership from AppSettings on each call, shows the button to members and hides it from
     * others.
     */
    public void updateMemberButton() {
        Context context = getContext();
        if(context == null) {
            return;
        }
        if(memberButton != null) {
            AppSettings settings = new AppSettings(getContext());
            if (settings.isMember()) {
                memberButton.setVisibility(View.VISIBLE);
            } else {
                memberButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the callbacks.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached host; every call site checks it for null.
        listener = null;
    }
}
