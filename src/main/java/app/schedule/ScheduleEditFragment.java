/*
 * Runs a full-screen dialog that creates, shows or edits one schedule entry. onCreateDialog reads
 * the calendar and ScheduleInfo arguments and derives scheduleId and accessLevel. onCreateView
 * then fills the form, either from the calendar (a new one-hour entry) or from the item (shown end
 * one minute later), and locks the form when accessLevel is above 1 before wiring the listeners.
 * Save and delete turn the form back into a ScheduleData through buildSchedule and hand it in a
 * Bundle to the ScheduleFragment tagged "SCHEDULER". The colour picker reports back through
 * onColorPicked, and onDestroyView resets all state to the constructor defaults.
 */
package app.schedule;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.schedule.loader.ScheduleInfo;
import app.schedule.model.ScheduleData;
import util.DateUtil;
import app.util2.ColorUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleEditFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener, ColorPickerFragment.Listener {

    private View rootView;
    private EditText nameInput;
    private EditText locationInput;
    private EditText noteInput;
    private TextView startDateText;
    private TextView startTimeText;
    private TextView endDateText;
    private TextView endTimeText;
    private Switch allDaySwitch;
    private Button colorButton;
    private ImageButton deleteButton;
    /**
     * Colour stored into ScheduleData. It is only assigned through setColor2 or onCreateDialog,
     * and 0 is mapped to the default palette colour by setColor2.
     */
    private int colorValue;
    /**
     * Mirrors the all-day switch. It drives the time-field visibility and becomes the 0/1 all-day
     * flag in buildSchedule.
     */
    private boolean allDay;
    private Calendar baseCalendar;
    /**
     * Greater than 0 means an existing entry, so save calls updateEvent and delete is allowed. 0
     * means a new entry, which save registers.
     */
    private int scheduleId;
    /**
     * Copied from the item's getPeriod(). Values 0 and 1 get an editable form, and anything larger
     * gets the read-only layout built in onCreateView.
     */
    private int accessLevel;
    private ScheduleInfo scheduleItem;
    private InputMethodManager inputMethodManager;

    /**
     * Sets the same defaults that onDestroyView restores.
     */
    public ScheduleEditFragment() {
        rootView = null;
        nameInput = null;
        locationInput = null;
        noteInput = null;
        startDateText = null;
        startTimeText = null;
        endDateText = null;
        endTimeText = null;
        allDaySwitch = null;
        colorButton = null;
        deleteButton = null;
        colorValue = 0;
        allDay = false;
        baseCalendar = null;
        scheduleId = 0;
        accessLevel = 0;
        inputMethodManager = null;
        scheduleItem = null;
    }

    private DatePickerDialog createDatePicker(DatePickerDialog.OnDateSetListener onDateSetListener, int year, int month, int date) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(rootView.getContext(), onDateSetListener, year, month, date);
        return datePickerDialog;
    }

    private TimePickerDialog createTimePicker(TimePickerDialog.OnTimeSetListener onTimeSetListener, int hourOfDay, int minute) {
        // The final true selects the 24-hour picker, matching the HH:mm strings the time listeners
        // write.
        TimePickerDialog timePickerDialog = new TimePickerDialog(rootView.getContext(), onTimeSetListener, hourOfDay, minute, true);
        return timePickerDialog;
    }

    /**
     * Rebuilds the entry from the visible texts rather than from stored calendars. Each date and
     * time pair is joined with a space and parsed with the display format. One minute is taken off
     * the end, and both instants are formatted in the data format. For example, a displayed end of
     * 10:00 is stored as 09:59, and onCreateView adds the minute back on load. Hidden time texts
     * are still parsed for all-day entries. On a parse failure the calendar keeps the current
     * time.
     */
    private ScheduleData buildSchedule() {
        int id = scheduleId;
        // Negative sequence values are sent as 0, the same id a new entry uses.
        if (id <= 0) {
            id = 0;
        }
        DateFormat fmt = new SimpleDateFormat(getString(StringRes.date_time_format_data), Locale.JAPANESE);
        DateFormat fmt2 = new SimpleDateFormat(getString(StringRes.date_time_format_display), Locale.JAPANESE);

        String startDate = startDateText.getText().toString();
        String startTime = startTimeText.getText().toString();
        String endDate = endDateText.getText().toString();
        String endTime = endTimeText.getText().toString();

        Calendar cStart = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar cEnd = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));

        int allDayInt = (allDay ? 1 : 0);
        try {
            cStart.setTime(fmt2.parse(startDate + " " + startTime));
            cEnd.setTime(fmt2.parse(endDate + " " + endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Inverse of the one-minute addition applied when an existing entry is loaded in
        // onCreateView.
        cEnd.add(Calendar.MINUTE, -1);

        String jsonStart = fmt.format(cStart.getTime());
        String jsonEnd = fmt.format(cEnd.getTime());

        ScheduleData scheduleData = new ScheduleData(id, nameInput.getText().toString(), allDayInt, jsonStart, jsonEnd, locationInput.getText().toString(), colorValue, noteInput.getText().toString(), 0);
        return scheduleData;
    }

    private void updateTimeVisibility() {
        if (allDay) {
            startTimeText.setVisibility(View.GONE);
            endTimeText.setVisibility(View.GONE);
            return;
        }
        startTimeText.setVisibility(View.VISIBLE);
        endTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Re-setting the name to its own text gives the Enter handler something to do while it
     * consumes the key, so no line break reaches the field.
     */
    private void refreshTitle() {
        Editable editable = nameInput.getText();
        nameInput.setText(editable);
    }

    /**
     * Wires every control. The Enter handler is attached only for access levels 0 and 1, and
     * read-only mode relies on the views disabled in onCreateView.
     */
    private void setupListeners() {
        // Only editable access levels get the Enter handler. Returning true consumes Enter, and
        // returning false lets every other key through.
        if (accessLevel <= 1) {
            nameInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    refreshTitle();
                    return true;
                }
            });
        }
        rootView.findViewById(IdRes.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(IdRes.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler does not dismiss the dialog on success. It passes this fragment to
                // ScheduleFragment along with the data.
                hideKeyboard(v);

                String name = nameInput.getText().toString();
                if (name.isEmpty()) {
                    showErrorDialog(StringRes.name_required_message, StringRes.name_required_title);
                    return;
                }

                String startDate = startDateText.getText().toString();
                String startTime = startTimeText.getText().toString();
                String endDate = endDateText.getText().toString();
                String endTime = endTimeText.getText().toString();

                // Dates and times are compared as strings. This orders them only while both sides
                // share the same zero-padded layout. Equal start and end pass the check.
                if (startDate.compareTo(endDate) > 0 || (startDate.compareTo(endDate) == 0 && startTime.compareTo(endTime) > 0)) {
                    showErrorDialog(StringRes.invalid_period_message, StringRes.invalid_period_title);
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable(getString(StringRes.key_schedule_data), buildSchedule());
                // The fragment is looked up by tag and cast with no null check, so a
                // ScheduleFragment tagged "SCHEDULER" must be in the activity's manager.
                ScheduleFragment scheduleFragment = (ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SCHEDULER");
                if (scheduleId > 0) {
                    scheduleFragment.updateEvent(bundle, ScheduleEditFragment.this);
                } else {
                    scheduleFragment.registerEvent(bundle, ScheduleEditFragment.this);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // New entries have nothing to delete. The button is also hidden for them in
                // onCreateView.
                if (scheduleId > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(StringRes.key_schedule_data), buildSchedule());
                    ScheduleFragment scheduleFragment = (ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SCHEDULER");
                    scheduleFragment.deleteEvent(bundle, ScheduleEditFragment.this);
                }
            }
        });
        // The listener is attached after setChecked(allDay) in onCreateView, so the initial state does not
        // fire it. Visibility is therefore applied once by hand here.
        allDaySwitch.setOnCheckedChangeListener(this);
        updateTimeVisibility();
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a compact year, month and day string, parses it with the compact format
                // and re-renders it in the display format. For example, monthOfYear 0 and
                // dayOfMonth 7 append "01" and "07" after the year, since pickers count months
                // from zero.
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Date date;
                        DateFormat fmt = new SimpleDateFormat(getString(StringRes.date_format_compact), Locale.JAPANESE);
                        DateFormat fmt2 = new SimpleDateFormat(getString(StringRes.date_format_display), Locale.JAPANESE);

                        String formatDate = "";

                        formatDate += year;
                        String mm = DateUtil.twoDigits(monthOfYear + 1);
                        formatDate += mm;
                        String dd = DateUtil.twoDigits(dayOfMonth);
                        formatDate += dd;


                        try {
                            date = fmt.parse(formatDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            date = null;
                        }
                        formatDate = fmt2.format(date);
                        startDateText.setText(formatDate);
                        // If the new start date is later than the end date, the end date is moved
                        // to match. Times are not adjusted here.
                        if (startDateText.getText().toString().compareTo(endDateText.getText().toString()) > 0) {
                            endDateText.setText(formatDate);
                        }
                    }
                };

                String currentDateText = startDateText.getText().toString();
                // Reads the year, month and day from fixed character positions 0–4, 5–7 and 8–10
                // of the display text. The month is reduced by one for the picker's zero-based
                // months.
                DatePickerDialog datePickerDialog = createDatePicker(onDateSetListener, Integer.parseInt(currentDateText.substring(0, 4)), Integer.parseInt(currentDateText.substring(5, 7)) - 1, Integer.parseInt(currentDateText.substring(8, 10)));
                datePickerDialog.show();
            }
        });
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hh = DateUtil.twoDigits(hourOfDay);
                        String mn = DateUtil.twoDigits(minute);
                        startTimeText.setText(hh + ":" + mn);
                        // Only the time strings are compared, whatever the dates are. When the new
                        // start is later than the end, the end moves one hour after the start,
                        // keeping the minutes. From hour 22 onward the end hour stays the start
                        // hour with minute 59: 14:30 gives 15:30, while 22:10 gives 22:59.
                        if (startTimeText.getText().toString().compareTo(endTimeText.getText().toString()) > 0) {
                            int endHour = hourOfDay + 1;
                            if (endHour < 23) {
                                hh = DateUtil.twoDigits(endHour);
                            } else {
                                mn = "59";
                            }
                            endTimeText.setText(hh + ":" + mn);
                        }
                    }
                };

                // Expects "HH:mm", the form both time listeners write and the edit and new time
                // formats produce.
                String[] startTimeData = startTimeText.getText().toString().split(":", 0);
                int hour = Integer.parseInt(startTimeData[0]);
                int minute = Integer.parseInt(startTimeData[1]);
                TimePickerDialog timePickerDialog = createTimePicker(onTimeSetListener, hour, minute);
                timePickerDialog.show();
            }
        });
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Date date;
                        // Unlike the start date, a new end date is not checked against the start
                        // here. Ordering is only enforced by the save check.
                        DateFormat fmt = new SimpleDateFormat(ScheduleEditFragment.this.getString(StringRes.date_format_compact), Locale.JAPANESE);
                        DateFormat fmt2 = new SimpleDateFormat(ScheduleEditFragment.this.getString(StringRes.date_format_display), Locale.JAPANESE);
                        String fmtDate = "";
                        fmtDate += year;
                        String mm = DateUtil.twoDigits(monthOfYear + 1);
                        fmtDate += mm;
                        String dd = DateUtil.twoDigits(dayOfMonth);
                        fmtDate += dd;
                        try {
                            date = fmt.parse(fmtDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            date = null;
                        }
                        fmtDate = fmt2.format(date);
                        endDateText.setText(fmtDate);
                    }
                };

                String currentDateText = endDateText.getText().toString();
                DatePickerDialog datePickerDialog = createDatePicker(onDateSetListener, Integer.parseInt(currentDateText.substring(0, 4)), Integer.parseInt(currentDateText.substring(5, 7)) - 1, Integer.parseInt(currentDateText.substring(8, 10)));
                datePickerDialog.show();
            }
        });
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hh = DateUtil.twoDigits(hourOfDay);
                        String mn = DateUtil.twoDigits(minute);
                        // The end time is taken as picked with no adjustment. A value earlier than
                        // the start is caught on save.
                        endTimeText.setText(hh + ":" + mn);
                    }
                };

                String[] endTimeData = endTimeText.getText().toString().split(":", 0);
                int hour = Integer.parseInt(endTimeData[0]);
                int minute = Integer.parseInt(endTimeData[1]);
                TimePickerDialog timePickerDialog = createTimePicker(onTimeSetListener, hour, minute);
                timePickerDialog.show();
            }
        });
        rootView.findViewById(IdRes.btn_color_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is the listener, so the chosen colour comes back through
                // onColorPicked.
                ColorPickerFragment fragment = ColorPickerFragment.newInstance();
                fragment.setListener(ScheduleEditFragment.this);
                fragment.show(getParentFragmentManager(), "fragment_dialog");
            }
        });
    }

    private void setupFocusListeners() {
        // The manager is cached in a field shared by the three focus handlers. Each of them hides
        // the keyboard when its field loses focus.
        inputMethodManager = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    /**
     * A value of 0 selects the default palette colour, and any other value is used as given. The
     * button background must be a GradientDrawable, or the cast throws.
     */
    private void setColor2(int sortOrder) {
        if (sortOrder != 0) {
            colorValue = sortOrder;
        } else {
            colorValue = ColorUtils.getColor(getContext(), ColorRes.palette_color_default);
        }
        ((GradientDrawable) colorButton.getBackground()).setColor(ColorUtils.hexToColor(colorValue));
    }

    private void showErrorDialog(int resId, int title) {
        // newWithoutIcon takes the title first and the message second, the reverse of this
        // method's parameter order.
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newWithoutIcon(title, resId, DialogButtonType.TYPE_CLOSE);
        messageDialogFragment.show(getParentFragmentManager(), null);
    }

    @Override
    public void onColorPicked(Bundle bundle) {
        // Reads the same "KEY_COLOR" key that ColorPickerFragment.sendColor writes. A missing key
        // yields 0, which setColor2 treats as the default colour.
        setColor2(bundle.getInt("KEY_COLOR"));
    }

    /**
     * Reads the arguments that onCreateView depends on. The calendar argument must be present because onCreateView
     * clones it without a null check.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        baseCalendar = (Calendar) bundle.getSerializable(getString(StringRes.key_calendar));
        scheduleItem = (ScheduleInfo) bundle.getSerializable(getString(StringRes.key_schedule));
        colorValue = ColorUtils.getColor(getContext(), ColorRes.palette_color_default);
        // Only a positive sequence counts as an existing entry. Zero, negative or a missing item
        // leave scheduleId at 0.
        if (scheduleItem != null && scheduleItem.getSequence() > 0) {
            scheduleId = scheduleItem.getSequence();
        } else {
            scheduleId = 0;
        }
        // Without an item accessLevel keeps its current value, which is 0 after construction or
        // onDestroyView. The form is therefore editable.
        if (scheduleItem != null) {
            accessLevel = scheduleItem.getPeriod();
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setSoftInputMode(3);
        dialog.requestWindowFeature(1);
        dialog.setContentView(LayoutRes.fragment_schedule_edit);
        dialog.getWindow().setLayout(-1, -1);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(LayoutRes.fragment_schedule_edit, viewGroup, false);
        nameInput = (EditText) rootView.findViewById(IdRes.edit_name);
        locationInput = (EditText) rootView.findViewById(IdRes.edit_location);
        noteInput = (EditText) rootView.findViewById(IdRes.edit_note);
        startDateText = (TextView) rootView.findViewById(IdRes.text_start_date);
        startTimeText = (TextView) rootView.findViewById(IdRes.text_start_time);
        endDateText = (TextView) rootView.findViewById(IdRes.text_end_date);
        endTimeText = (TextView) rootView.findViewById(IdRes.text_end_time);
        allDaySwitch = (Switch) rootView.findViewById(IdRes.switch_all_day);
        colorButton = (Button) rootView.findViewById(IdRes.btn_color);
        deleteButton = (ImageButton) rootView.findViewById(IdRes.btn_delete);

        // ヘッダーロゴ
        ImageView logo = (ImageView) rootView.findViewById(IdRes.image_header_logo);
        // The drawable is resolved by name at run time, and getIdentifier returns 0 when no such
        // resource exists.
        logo.setImageResource(this.getResources().getIdentifier("header_logo", "drawable", this.getContext().getPackageName()));

        // 戻るボタン
        ImageButton back = (ImageButton) rootView.findViewById(IdRes.btn_back);
        back.setImageResource(this.getResources().getIdentifier("btn_header_back", "drawable", this.getContext().getPackageName()));

        DateFormat fmt = new SimpleDateFormat(getString(StringRes.date_format_display), Locale.JAPANESE);
        DateFormat fmt2 = new SimpleDateFormat(getString(StringRes.time_format_edit), Locale.JAPANESE);
        DateFormat fmt3 = new SimpleDateFormat(getString(StringRes.time_format_new), Locale.JAPANESE);
        DateFormat fmt4 = new SimpleDateFormat(getString(StringRes.date_time_format_data), Locale.JAPANESE);

        // Cloned so that adding an hour for the end leaves baseCalendar unchanged, since the start
        // texts still read it.
        Calendar calendar = (Calendar) baseCalendar.clone();
        Calendar cStart;
        Calendar cEnd;
        // Without an item both values are 0, so the else branch only runs with a non-null
        // scheduleItem. An item with an id of 0 but an access level above 1 is still shown
        // read-only there.
        if (scheduleId <= 0 && accessLevel <= 1) {
            // The new entry spans one hour. A base of 09:15 gives an end of 10:15, and the end
            // date follows if the hour crosses midnight.
            calendar.add(Calendar.HOUR, 1);
            startDateText.setText(fmt.format(baseCalendar.getTime()));
            startTimeText.setText(fmt3.format(baseCalendar.getTime()));
            endDateText.setText(fmt.format(calendar.getTime()));
            endTimeText.setText(fmt3.format(calendar.getTime()));
            deleteButton.setVisibility(View.GONE);
            setColor2(0);
        } else {
            cStart = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            cEnd = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            try {
                cStart.setTime(fmt4.parse(scheduleItem.getStartTimeRaw()));
                cEnd.setTime(fmt4.parse(scheduleItem.getEndTimeRaw()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Stored ends are one minute before the shown end, as buildSchedule writes them. A
            // stored 09:59 is therefore shown as 10:00.
            cEnd.add(Calendar.MINUTE, 1);
            startDateText.setText(fmt.format(cStart.getTime()));
            startTimeText.setText(fmt2.format(cStart.getTime()));
            endDateText.setText(fmt.format(cEnd.getTime()));
            endTimeText.setText(fmt2.format(cEnd.getTime()));
            // Name, location and note come from the item's remark, room and teacher values
            // respectively.
            nameInput.setText(scheduleItem.getRemark());
            locationInput.setText(scheduleItem.getRoom());
            noteInput.setText(scheduleItem.getTeacher());
            if (!scheduleItem.isActive()) {
                allDay = false;
            } else {
                allDay = true;
            }
            setColor2(scheduleItem.getSortOrder());
            // Read-only mode hides the save, colour and edit-only controls and disables the name
            // and all date and time texts. The location and note rows are hidden when empty, and
            // otherwise shown but made unfocusable.
            if (accessLevel <= 1) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
                rootView.findViewById(IdRes.edit_only_area).setVisibility(View.GONE);
                rootView.findViewById(IdRes.btn_color_select).setVisibility(View.GONE);
                rootView.findViewById(IdRes.btn_save).setVisibility(View.GONE);
                nameInput.setEnabled(false);
                if (scheduleItem.getRoom() == null || scheduleItem.getRoom().equals("")) {
                    rootView.findViewById(IdRes.row_location).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(IdRes.row_location).setVisibility(View.VISIBLE);
                    locationInput.setFocusable(false);
                }
                if (scheduleItem.getTeacher() == null || scheduleItem.getTeacher().equals("")) {
                    rootView.findViewById(IdRes.row_note).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(IdRes.row_note).setVisibility(View.VISIBLE);
                    noteInput.setFocusable(false);
                }
                startDateText.setEnabled(false);
                startTimeText.setEnabled(false);
                endDateText.setEnabled(false);
                endTimeText.setEnabled(false);
            }
        }
        // The switch gets its state before setupListeners attaches any handler, so no handler runs
        // for this initial value.
        allDaySwitch.setChecked(allDay);
        setupListeners();
        setupFocusListeners();
        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the field in step with the switch so that buildSchedule writes the matching
        // all-day flag.
        allDay = isChecked;
        updateTimeVisibility();
    }

    @Override
    public void onDestroyView() {
        // Every field, including those set from the arguments, returns to the constructor
        // defaults. onCreateDialog is what assigns the argument-derived values again.
        rootView = null;
        nameInput = null;
        locationInput = null;
        noteInput = null;
        startDateText = null;
        startTimeText = null;
        endDateText = null;
        endTimeText = null;
        allDaySwitch = null;
        colorButton = null;
        deleteButton = null;
        colorValue = 0;
        allDay = false;
        baseCalendar = null;
        scheduleId = 0;
        accessLevel = 0;
        inputMethodManager = null;
        scheduleItem = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void hideKeyboard(View view) {
        // Uses the activity's input service with flag 0. The focus listeners instead use the
        // cached manager with HIDE_NOT_ALWAYS.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
