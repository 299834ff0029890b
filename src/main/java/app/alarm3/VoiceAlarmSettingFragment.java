/*
 * Edits one voice alarm's settings: on or off, time, repeat weekdays, snooze choice and voice. It
 * starts from a VoiceAlarmItem taken from the arguments or from saved state. Each edit goes
 * through a setter that stores the working field and refreshes its label, and alarmItem is
 * rewritten from those fields only when state is saved. Repeat days are kept as dialog indexes 0
 * to 6 and turned into Calendar constants when stored or sent. Tapping the voice row (members
 * only) checks notification permission and then hands the host an app: URI with the settings. The
 * select button asks the host for a voice, and onVoiceSelected applies it and deletes the voice
 * file for the resulting filename.
 */
package app.alarm3;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import app.log.Logger2;
import app.callback.NotificationCallback;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.web.BaseFragment;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmSettingActivity;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public class VoiceAlarmSettingFragment extends BaseFragment implements NotificationCallback {

    /**
     * Implemented by the host; onAttach rejects any other context.
     */
    public interface VoiceSelectionListener {
        void onAlarmSettingSaved(Uri alarmUri);
        void onVoiceSelectRequested();
    }

    private VoiceSelectionListener listener;
    /**
     * Read once in initView; it gates turning the switch on and tapping the voice row.
     */
    private boolean isMember = false;

    private SwitchCompat alarmSwitch;
    private TextView characterNameView;
    private TextView voiceTextView;

    private TextView timeView;
    private TextView repeatDaysView;
    private TextView snoozeView;

    /**
     * Source item; onSaveInstanceState overwrites its fields from the working fields below.
     */
    VoiceAlarmItem alarmItem = null;

    /**
     * True when the item has no binary_url. While it holds, the time shown and the time offered in
     * the picker are the current clock time, not the item's time.
     */
    boolean isFirstTime = false;

    protected int voiceId;
    protected String voiceText;
    protected String characterName;
    protected String binaryUrl;
    protected String filename;

    protected boolean useAlarm = false;
    protected int hour;
    protected int minute;
    /**
     * Dialog indexes from 0 (Sunday) to 6, sorted after each OK; these are not Calendar constants.
     */
    protected ArrayList repeatDays = new ArrayList<Integer>();
    /**
     * Holds one index into snooze_items once applyItem has run; readers treat an empty list as
     * index 0.
     */
    protected ArrayList snoozeList = new ArrayList<Integer>();

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_voice_alarm_setting;
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        AppSettings settings = new AppSettings(getAppContext());
        isMember = settings.isMember();

        alarmSwitch = rootView.findViewById(R.id.alarm_controll_switch);
        if(alarmSwitch != null) {
            // Registered before applyItem runs, so the switch change made by setUseAlarm during
            // restore also reaches onUseAlarmChanged.
            alarmSwitch.setOnCheckedChangeListener((button, checked) -> onUseAlarmChanged(button, checked));
        }

        rootView.findViewById(R.id.time_layout).setOnClickListener(view -> onTimeRowClicked(view));

        rootView.findViewById(R.id.repeat_days_layout).setOnClickListener(view -> onRepeatRowClicked(view));

        rootView.findViewById(R.id.snooze_time_layout).setOnClickListener(view -> onSnoozeRowClicked(view));

        rootView.findViewById(R.id.voice_layout).setOnClickListener(view -> onVoiceRowClicked(view));

        rootView.findViewById(R.id.alarm_select_button).setOnClickListener(view -> onVoiceSelectClicked(view));

        characterNameView = rootView.findViewById(R.id.character_name_view);
        voiceTextView = rootView.findViewById(R.id.voice_text_view);

        timeView = rootView.findViewById(R.id.time_view);
        repeatDaysView = rootView.findViewById(R.id.repeat_days_view);
        snoozeView = rootView.findViewById(R.id.snooze_time_view);

        // A fresh start reads the item from the arguments. Recreation reads the item that
        // onSaveInstanceState rewrote, plus the saved isFirstTime, so edits survive recreation.
        if(savedInstanceState == null) {
            if (getArguments() != null) {
                alarmItem = (VoiceAlarmItem) getArguments().getSerializable("VoiceAlarmItem");
                // Must be set before applyItem, which uses it to choose between the clock time and
                // the item's time.
                isFirstTime = TextUtils.isEmpty(alarmItem.binary_url);
                applyItem(alarmItem);
            }
        } else {
            alarmItem = (VoiceAlarmItem) savedInstanceState.getSerializable("VoiceAlarmItem");
            isFirstTime = savedInstanceState.getBoolean("IsSetFirstTimes",false);
            applyItem(alarmItem);
        }
    }

    /**
     * The item travels as a Serializable argument under the key VoiceAlarmItem, which initView
     * reads back.
     */
    public static VoiceAlarmSettingFragment newInstance(VoiceAlarmItem alarmItem) {
        VoiceAlarmSettingFragment fragment = new VoiceAlarmSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("VoiceAlarmItem", alarmItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VoiceSelectionListener) {
            listener = (VoiceSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the working fields into the item so the restore path in initView sees the user's
        // edits.
        alarmItem.use_alarm = useAlarm;
        alarmItem.voice_id = voiceId;
        alarmItem.voice_text = voiceText;
        alarmItem.character_name = characterName;
        alarmItem.binary_url = binaryUrl;
        alarmItem.filename = filename;
        alarmItem.hour = hour;
        alarmItem.minute = minute;

        // repeatDays holds dialog indexes; the item keeps Calendar days, as applyItem reads them.
        ArrayList calendarDays = new ArrayList<Integer>();
        for (Integer day : (ArrayList<Integer>) repeatDays) {
            calendarDays.add(Integer.valueOf(toCalendarDay(day.intValue())));
        }
        alarmItem.setDayOfWeekList(calendarDays);
        // An empty snooze list leaves the item's snooze value unchanged.
        if(!snoozeList.isEmpty()){
            alarmItem.snooze = (Integer)snoozeList.get(0);
        }
        outState.putSerializable("VoiceAlarmItem", alarmItem);
        outState.putBoolean("IsSetFirstTimes", isFirstTime);
    }

    /**
     * Loads an item into the working fields through the setters, so the labels update as well. For
     * example, stored days [2, 6] (Calendar MONDAY and FRIDAY) become indexes [1, 5]. The item's
     * snooze value becomes a one-element list and is later used as an index into snooze_items.
     */
    private void applyItem(VoiceAlarmItem item) {
        boolean useAlarm = item.use_alarm;
        int voiceId = item.voice_id;
        String voiceText = item.voice_text;
        String characterName = item.character_name;
        String binaryUrl = item.binary_url;
        String filename = item.filename;

        ArrayList calendarDays = item.getDayOfWeekList();
        ArrayList userDays = new ArrayList<Integer>();
        for(Iterator it = calendarDays.iterator(); it.hasNext(); ) {
            int cd = ((Integer)it.next()).intValue();
            int ud = fromCalendarDay(cd);
            userDays.add(Integer.valueOf(ud));
        }

        ArrayList snoozeDuration = new ArrayList<Integer>();
        int duration = item.snooze;
        snoozeDuration.add(Integer.valueOf(duration));

        setUseAlarm(useAlarm);
        setVoice(voiceId, voiceText, characterName, binaryUrl, filename);
        // For a first-time item the stored hour and minute are ignored and the current time is
        // shown.
        if(isFirstTime == true) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            setTime(hour, minute);
        } else {
            setTime(item.hour, item.minute);
        }
        setRepeatDays(userDays);
        setSnooze(snoozeDuration);
    }



    /**
     * For non-members, turning the switch on is undone at once and the members notice appears. The
     * setChecked(false) call fires this listener again with checked false, and that call does
     * nothing. Switching off as a non-member leaves useAlarm unchanged.
     */
    private void onUseAlarmChanged(CompoundButton button, boolean checked) {
        if(isMember) {
            setUseAlarm(checked);
        } else if (checked) {
            alarmSwitch.setChecked(false);
            showMemberDialog();
        }
    }

    private void onTimeRowClicked(View view) {
        showTimePicker();
    }

    private void onRepeatRowClicked(View view) {
        // The dialog works on a copy, so Cancel leaves repeatDays as it was and only OK replaces
        // it.
        showRepeatDialog(new ArrayList<Integer>(repeatDays));
    }

    private void onSnoozeRowClicked(View view) {
        // Copy for the same reason: only OK in the snooze dialog replaces snoozeList.
        showSnoozeDialog(new ArrayList<Integer>(snoozeList));
    }

    /**
     * For members this row leads, through the permission check, to sendAlarmUri, which hands the
     * current settings to the host; everyone else gets the members notice.
     */
    private void onVoiceRowClicked(View view) {
        if(isMember) {
            startVoiceSelection();
        } else {
            showMemberDialog();
        }
    }

    private void onVoiceSelectClicked(View view) {
        requestVoiceSelection();
    }

    /**
     * Notice with fixed text and a single OK button that only closes it.
     */
    private void showMemberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("プレミアムクラブ会員限定");
        builder.setMessage("プレミアムクラブ会員限定コンテンツです。\nプレミアムクラブに入会すると、様々な限定コンテンツ・特典をご利用いただけるようになります。");
        builder.setNegativeButton(android.R.string.ok, null);
        builder.create().show();
    }

    // Continues in onNotificationPermissionAgreed() once notification permission is available
    private void startVoiceSelection() {
        // The host must be VoiceAlarmSettingActivity, or this cast throws. The callback is
        // registered before checkNotificationPermission, and when that call returns true the
        // settings are sent at once.
        VoiceAlarmSettingActivity activity = (VoiceAlarmSettingActivity) getActivity();
        activity.setNotificationCallback(this);
        boolean granted = activity.checkNotificationPermission();
        if(granted) {
            onNotificationPermissionAgreed();
        }
    }

    private void showTimePicker() {
        // While isFirstTime holds, the dialog opens at the current clock time, and that time also
        // overwrites hour and minute.
        if(isFirstTime == true) {
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                // The first time the user picks ends the clock-time default for later openings.
                isFirstTime = false;
                setTime(hours, minutes);
            }
        }, hour, minute, true);
        tpd.show();
    }

    /**
     * selected is a copy of the repeatDays list. Checkbox clicks add and remove indexes in it
     * directly, and OK sorts it, makes it the repeatDays list and refreshes the label.
     */
    private void showRepeatDialog(final ArrayList selected) {
        String[] items = this.getResources().getStringArray(R.array.days_of_week);
        // Every index in selected must lie between 0 and 6, or the array write below throws.
        final boolean[] setting = new boolean[7];
        for (int i = 0; i < 7; i++) {
            setting[i] = false;
        }
        if (selected.size() > 0) {
            for (int i = 0; i < selected.size(); i++) {
                int d = ((Integer) selected.get(i)).intValue();
                setting[d] = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.repeat_days_title));

        builder.setMultiChoiceItems(items, setting, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index, boolean checked) {
                if (checked) {
                    selected.add(Integer.valueOf(index));
                } else {
                    // Integer.valueOf selects the remove(Object) overload, so this deletes the
                    // value rather than the element at that position.
                    selected.remove(Integer.valueOf(index));
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sorting keeps days in week order, Sunday first, for the label and the URI; for
                // example, ticking 5 and then 1 gives [1, 5].
                Collections.sort(selected);
                setRepeatDays(selected);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSnoozeDialog(final ArrayList selected) {

        String[] items = this.getResources().getStringArray(R.array.snooze_items);
        int selectedIndex = 0;
        // An empty list preselects the first item.
        if (!selected.isEmpty()) {
            selectedIndex = (Integer)selected.get(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Single choice: each tap replaces the one stored index.
                selected.clear();
                selected.add(Integer.valueOf(i));
            }
        });
        builder.setTitle(getString(R.string.snooze_title));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setSnooze(selected);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestVoiceSelection() {
        // Only forwards the request to the host, and does nothing after detach.
        if(listener != null) {
            listener.onVoiceSelectRequested();
        }
    }

    // Dialog item index (0 = Sunday) to Calendar day constant
    private int toCalendarDay(int itemIndex) {
        Logger2.log("convertDayOfWeekToCalender itemIndex" + itemIndex);
        // Out-of-range indexes give 0, which is no Calendar day constant. For example, 0 gives
        // Calendar.SUNDAY (1) and 6 gives Calendar.SATURDAY (7).
        int ret = 0;
        switch (itemIndex) {
            case 0:
                ret = Calendar.SUNDAY;
                break;
            case 1:
                ret = Calendar.MONDAY;
                break;
            case 2:
                ret = Calendar.TUESDAY;
                break;
            case 3:
                ret = Calendar.WEDNESDAY;
                break;
            case 4:
                ret = Calendar.THURSDAY;
                break;
            case 5:
                ret = Calendar.FRIDAY;
                break;
            case 6:
                ret = Calendar.SATURDAY;
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    // Calendar day constant to dialog item index
    private int fromCalendarDay(int day) {
        // Unknown values keep ret at 0 and so map to Sunday's index; for example, Calendar.MONDAY
        // (2) gives 1.
        int ret = 0;
        switch(day) {
            case Calendar.SUNDAY:
                ret = 0;
                break;
            case Calendar.MONDAY:
                ret = 1;
                break;
            case Calendar.TUESDAY:
                ret = 2;
                break;
            case Calendar.WEDNESDAY:
                ret = 3;
                break;
            case Calendar.THURSDAY:
                ret = 4;
                break;
            case Calendar.FRIDAY:
                ret = 5;
                break;
            case Calendar.SATURDAY:
                ret = 6;
                break;
        }
        return ret;
    }

    /**
     * Joins the days_of_week labels for the given indexes in list order, each label followed by a
     * comma and a space; for example, [1, 5] gives the labels at 1 and 5. An empty list gives the
     * repeat_days_none string.
     */
    private String repeatDaysText(ArrayList days) {
        StringBuilder sb = new StringBuilder();
        if (days.size() > 0) {
            String[] items = getResources().getStringArray(R.array.days_of_week);
            for (Iterator it = days.iterator(); it.hasNext(); ) {
                int index = ((Integer) it.next()).intValue();
                sb.append(items[index]);
                sb.append(", ");
            }
        } else {
            sb.append(this.getString(R.string.repeat_days_none));
        }
        return sb.toString();
    }

    /**
     * Returns the label for the stored index, or for index 0 when the list is empty; an index
     * outside the array throws.
     */
    private String snoozeText(ArrayList snooze) {
        String[] items = getResources().getStringArray(R.array.snooze_items);
        int index = 0;
        if (!snooze.isEmpty()) {
            index = (Integer)snooze.get(0);
        }
        return items[index];
    }

    /**
     * Setting the switch fires onUseAlarmChanged whenever the checked state actually changes.
     */
    private void setUseAlarm(boolean use) {
        useAlarm = use;
        if (alarmSwitch != null) {
            alarmSwitch.setChecked(useAlarm);
        }
    }

    private void setRepeatDays(ArrayList days) {
        // Keeps the list passed in, not a copy, so callers hand it over; both dialogs pass their
        // own copies.
        repeatDays = days;
        String text = repeatDaysText(repeatDays);
        if(repeatDaysView != null) {
            repeatDaysView.setText(text);
        }
    }
    private void setSnooze(ArrayList snooze) {
        snoozeList = snooze;
        String text = snoozeText(snoozeList);
        if(snoozeView != null) {
            snoozeView.setText(text);
        }
    }
    private void setTime(int hh, int mm) {
        hour = hh;
        minute = mm;
        // Locale.US keeps the digits ASCII; for example, 7 and 5 give 07:05.
        String text = String.format(Locale.US, "%02d:%02d", hour, minute);
        if(timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * A null or empty character name makes the whole call do nothing, leaving the previous voice
     * fields and views unchanged. The character view shows the name followed by the
     * character_name_title string.
     */
    public void setVoice(int id, String text, String character, String url, String file) {
        if (!TextUtils.isEmpty(character)) {
            voiceId = id;
            voiceText = text;
            characterName = character;
            binaryUrl = url;
            filename = file;

            if (characterNameView != null) {
                String text2 = getString(R.string.character_name_title);
                characterNameView.setText(character + text2);
                characterNameView.setVisibility(View.VISIBLE);
            }
            if (voiceTextView != null) {
                voiceTextView.setText(text);
                voiceTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void sendAlarmUri() {
        if(listener != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("app");
            builder.authority(getContext().getPackageName());
            builder.path(VoiceAlarmSettingFragment.class.getSimpleName());
            builder.appendQueryParameter("use_alarm", useAlarm ? "1" : "0");
            builder.appendQueryParameter("hour", String.valueOf(hour));
            builder.appendQueryParameter("minute", String.valueOf(minute));

            for(Integer day : (ArrayList<Integer>) repeatDays) {
                builder.appendQueryParameter("repeat", String.valueOf(toCalendarDay(day.intValue())));
            }

            int duration = ((Integer)snoozeList.get(0)).intValue();
            builder.appendQueryParameter("snooze", String.valueOf(duration).toString());
            Uri uri = builder.build();

            listener.onAlarmSettingSaved(uri);
        }


    }

    /**
     * Applies the voice first, so the path comes from the filename field as setVoice left it,
     * which is unchanged when the character name is empty. The outcome (deleted, failed to delete,
     * or not present) goes to the log and to a Firebase Analytics alarm_file_delete event.
     */
    private void deleteAlarmVoiceFile(int id, String text, String character, String url, String file) {
        setVoice(id, text, character, url, file);
        String alarmVoiceFilePath = AppUtils.getVoicePath(getAppContext(), filename);
        File alarmVoiceFile = new File(alarmVoiceFilePath);
        String message;
        if( alarmVoiceFile.exists() ) {
            if (alarmVoiceFile.delete()) {
                message = "alarmVoiceFile deleted.";
            } else {
                message = "fail to delete alarmVoiceFile.";
            }
        } else {
            message = "alarmVoiceFile not exists.";
        }
        Logger2.log("VoiceAlarmSettingFragment: " + message);
        Bundle params = new Bundle();
        params.putString("alarm_file_delete", message);
        FirebaseAnalytics.getInstance(getAppContext()).logEvent("alarm_file_delete", params);
    }


    @Override
    public void onNotificationPermissionAgreed() {
        // Reached directly from startVoiceSelection, or later through the registered
        // NotificationCallback.
        sendAlarmUri();
    }

    public void onVoiceSelected(int id, String text, String character, String url, String file){
        // Public entry point for a chosen voice; all the work happens in deleteAlarmVoiceFile.
        Logger2.log("VoiceAlarmSettingFragment onVoiceSelectedChanged");
        deleteAlarmVoiceFile(id, text, character, url, file);
    }
}
