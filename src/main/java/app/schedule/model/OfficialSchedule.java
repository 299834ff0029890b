/*
 * Turns a JSON document's "official_schedules" array into event entries with title, place,
 * comment, all-day flag and start and end date-time strings. parseSchedules builds one entry per
 * element through the JSONObject constructor, which reads the fields, converts both dates with
 * DateUtil.toDateTimeString and then moves the end back: one day for all-day entries, one minute
 * otherwise. That step parses the end with the yyyyMMddHHmmss pattern, so it relies on
 * toDateTimeString giving text of that form; getYear likewise reads the first four characters of
 * startDate as the year.
 */
package app.schedule.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

/**
 * 部内行事情報を格納するクラス.
 */
public class OfficialSchedule {

    /**
     * Defaults are empty strings, so equals and hashCode, which call methods on title, startDate
     * and endDate directly, work for entries from the no-argument constructor.
     */
    public String title = "";

    /**
     * The value 1 marks an all-day entry; the constructor tests for exactly 1 when choosing how
     * far to move the end.
     */
    public int isAllDay = 0;

    public String startDate = "";

    public String endDate = "";

    public String place = "";

    public String comment = "";

    /**
     * コンストラクタ.
     */
    public OfficialSchedule() {}

    /**
     * コンストラクタ.
     * @param json 変換元JSON
     */
    public OfficialSchedule(JSONObject json) throws JSONException {
        this.title = json.getString("title");
        this.place = json.getString("location");
        this.comment = json.getString("comment");
        this.isAllDay = json.getInt("all_day_flag");
        this.startDate = DateUtil.toDateTimeString(json.getString("start_date"));
        this.endDate = DateUtil.toDateTimeString(json.getString("end_date"));

        // 終了時刻の修正.
        DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        // Example of the adjustment below: a timed entry ending at 120000 on some day ends at
        // 115900 instead, and an all-day entry keeps its time of day but ends one day earlier.
        String sDate = this.endDate;
        Date formatDate = null;
        try {
            formatDate = new Date(fmt.parse(sDate).getTime());
        } catch (ParseException ex) {
            // On a parse failure the constructor returns early, leaving endDate as the converted
            // but unmoved value; the exception is logged, not rethrown.
            Log.d("時間のパースエラー", ex.toString());
            return;
        }

        Calendar cal = DateUtil.getCalendar();
        cal.setTime(formatDate);

        if (this.isAllDay == 1) {
            cal.add(Calendar.DATE, -1);
            // Formatting back through the same fmt keeps the result in the 14-digit pattern that
            // was parsed.
            this.endDate = fmt.format(cal.getTime());
        } else {
            cal.add(Calendar.MINUTE, -1);
            this.endDate = fmt.format(cal.getTime());
        }
    }

    /**
     * 部内行事JSONを配列に変換.
     * @param jsonStr 変換元JSON
     * @return  部内行事の配列
     */
    public static List parseSchedules(String jsonStr) throws JSONException {

        JSONObject jsonObj = new JSONObject(jsonStr);

        if (!jsonObj.has("official_schedules")) {
            // A missing key gives null rather than an empty list.
            return null;
        }

        JSONArray jsonList = jsonObj.getJSONArray("official_schedules");

        int listSize = jsonList.length();
        List<OfficialSchedule> schedules = new ArrayList<OfficialSchedule>(listSize);

        for (int i = 0; i < listSize; i++) {

            // If any element fails in the constructor, JSONException leaves this method and the
            // entries parsed so far are discarded.
            jsonObj = jsonList.getJSONObject(i);
            OfficialSchedule schedule = new OfficialSchedule(jsonObj);
            schedules.add(schedule);
        }

        return schedules;
    }

    /**
     * 開始日時の年を返す.
     */
    public int getYear() {
        // startDate needs at least four leading characters: the empty default throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        return Integer.parseInt(startDate.substring(0,4));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OfficialSchedule)) return false;

        OfficialSchedule that = (OfficialSchedule) o;

        if (isAllDay != that.isAllDay) return false;
        // title, startDate and endDate must be non-null here, while place and comment may be null.
        if (!title.equals(that.title)) return false;
        if (!startDate.equals(that.startDate)) return false;
        if (!endDate.equals(that.endDate)) return false;
        if (place != null ? !place.equals(that.place) : that.place != null) return false;
        return comment != null ? comment.equals(that.comment) : that.comment == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries hash alike.
        int result = isAllDay;
        result = 31 * result + title.hashCode();
        result = 31 * result + startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        result = 31 * result + (place != null ? place.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OfficialScheduleData{" +
                "title='" + title + '\'' +
                ", isAllDay=" + isAllDay +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", place='" + place + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }
}
