/*
 * Serializable holder for one schedule entry, filled field by field through setters or in one step
 * by copyFrom from a ScheduleData. When copyFrom is given a calendar day, clampTime also derives
 * display start and end times limited to that day, so an entry that spans midnight is shown from
 * 0000 or until 2359.
 */
package app.schedule.loader;

import app.schedule.model.ScheduleData;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduleInfo implements Serializable {
	private int sequence  = 0;              // シーケンス
	private int period  = 0;                // 講時
	private boolean active  = true;         // 正常レッスンフラグ
	private String startTime  = null;       // 開始時刻
	private String endTime  = null;         // 終了時刻
	private String startTimeRaw  = null;    // 開始時刻(生時刻)
	private String endTimeRaw  = null;      // 終了時刻(生時刻)
	private String remark = null;           // 備考
	private int sortOrder  = 0;             // ソート順
	private String room  = null;            // 部屋名
	private String teacher  = null;         // 講師名

	/**
	 * HHmm values set by copyFrom through clampTime; they keep their previous value, null at
	 * first, when copyFrom gets no calendar.
	 */
	private String adjustedStart  = null;
	private String adjustedEnd  = null;

	public ScheduleInfo() {
	}

	public void setStartTime(String s) {
		startTime = s;
	}

	public void setRemark(String s) {
		remark = s;
	}

	// Returns HHmm of the given timestamp, clamped to 0000/2359 when it falls before/after the day of c
	public String clampTime(String timestamp, Calendar c) {
		String hhmm = "";
		Locale jp = Locale.JAPANESE;
		// The day pattern gives strings that sort in date order, so the plain string comparisons
		// below compare calendar days. Parsing uses the default time zone.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss", jp);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", jp);
		SimpleDateFormat sdf3 = new SimpleDateFormat("HHmm", jp);
		Date d = null;
		try {
			d = sdf1.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparsable timestamp yields an empty string rather than a time.
			return hhmm;
		}
		// A timestamp on an earlier day clamps to 0000 and one on a later day to 2359; on the same
		// day the real time is kept, so a time part of 093000 gives 0930.
		if (sdf2.format(d).compareTo(sdf2.format(c.getTime())) < 0) {
			hhmm = "0000";
		} else if (sdf2.format(d).compareTo(sdf2.format(c.getTime())) > 0) {
			hhmm = "2359";
		} else {
			hhmm = sdf3.format(d);
		}
		return hhmm;
	}

	public String getTeacher() {
		return teacher;
	}

	public String getEndTimeRaw() {
		return endTimeRaw;
	}

	public String getAdjustedEnd() {
		return adjustedEnd;
	}

	public String getEndTime() {
		return endTime;
	}

	public int getSequence() {
		return sequence;
	}

	public boolean isActive() {
		return active;
	}

	public int getPeriod() {
		return period;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getRoom() {
		return room;
	}

	public String getStartTimeRaw() {
		return startTimeRaw;
	}

	public String getAdjustedStart() {
		return adjustedStart;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getRemark() {
		return remark;
	}

	public void copyFrom(ScheduleData sd, Calendar c) {
		setSequence(sd.id);
		setPeriod(sd.type);
		// An isAllDay of 0 marks the entry inactive; any other value marks it active.
		if (sd.isAllDay == 0) {
			setActive(false);
		} else {
			setActive(true);
		}
		// The same start and end strings are stored both as the plain and as the raw times.
		setStartTime(sd.startDate);
		setEndTime(sd.endDate);

		setStartTimeRaw(sd.startDate);
		setEndTimeRaw(sd.endDate);
		setRemark(sd.title);

		setRoom(sd.place);
		setTeacher(sd.comment);
		setSortOrder(sd.color);

		// Adjusted times are set only with a calendar; both are clamped against the same day.
		if (c != null) {
			setAdjustedStart(clampTime(sd.startDate, c));
			setAdjustedEnd(clampTime(sd.endDate, c));
		}
	}

	public void setTeacher(String s) {
		teacher = s;
	}

	public void setEndTimeRaw(String s) {
		endTimeRaw = s;
	}

	public void setAdjustedEnd(String s) {
		adjustedEnd = s;
	}

	public void setEndTime(String s) {
		endTime = s;
	}

	public void setSequence(int i) {
		sequence = i;
	}

	public void setActive(boolean b) {
		active = b;
	}

	public void setPeriod(int i) {
		period = i;
	}

	public void setSortOrder(int i) {
		sortOrder = i;
	}

	public void setRoom(String s) {
		room = s;
	}

	public void setStartTimeRaw(String s) {
		startTimeRaw = s;
	}

	public void setAdjustedStart(String s) {
		adjustedStart = s;
	}
}
