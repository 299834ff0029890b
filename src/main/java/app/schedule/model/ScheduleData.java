/*
 * Holds one calendar entry in a single shape shared by four sources, told apart by the type field:
 * user schedules, holidays, official events and entries flagged by isGoogleCalendar. Each source
 * has its own constructor: the field-by-field one picks type 1 or 4 from isGoogleCalendar, the
 * OfficialSchedule and HolidayData ones copy their input and set a fixed color and type, and the
 * JSONObject one, called by parseScheduleList for each array element, reads the server's fields.
 * Dates stay strings throughout. The class is Serializable, so instances can be written with Java
 * serialization.
 */
package app.schedule.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

/**
 * スケジュールを入れるデータクラス.
 */
public class ScheduleData implements Serializable {

    /** 日本の祝日の色. */
    private final int holidayColor = 16729696;

    /** 部内行事の色. */
    private final int officialColor = 16763409;

    public int id = 0;

    public String title = "";

    public int isAllDay = 0;

    public String startDate = "";

    public String endDate = "";

    public String place = "";

    public int color = 0;

    public String comment = "";

    /**
     * Zero means a local entry; any other value makes the field-by-field constructor set type 4.
     */
    public int isGoogleCalendar = 0;

    /**
     * Type stays 0 for the no-argument and JSONObject constructors, a value outside the listed
     * kinds.
     */
    public int type = 0;
    // -- スケジュールの種類
    // 1 : normal schedule, 2: holiday, 3: official schedule, 4: google calendar's schedule

    /**
     * コンストラクタ.
     */
    public ScheduleData() {
        super();
    }

    /**
     * コンストラクタ.
     * @param id ID
     * @param title タイトル
     * @param isAllday 終日フラグ
     * @param startDate 開始日時
     * @param endDate 終了日時
     * @param place 場所
     * @param color 色
     * @param comment コメント
     * @param isGoogleCalendar Googleカレンダーの予定かどうか
     */
    public ScheduleData(int id, String title, int isAllday, String startDate,String endDate, String place, int color, String comment, int isGoogleCalendar) {
        super();
        // スケジュールのデータ.
        this.id = id;
        this.title = title;
        this.isAllDay = isAllday;
        this.startDate = startDate;
        this.endDate = endDate;
        this.place = place;
        this.color = color;
        this.comment = comment;
        this.isGoogleCalendar = isGoogleCalendar;

        // Zero gives type 1 and any nonzero flag gives type 4.
        if (isGoogleCalendar == 0) {
            this.type = 1;
        } else {
            this.type = 4;
        }
    }

    /**
     * コンストラクタ.
     * 部内行事用.
     */
    public ScheduleData(OfficialSchedule data) {

        super();

        this.id = 0;
        this.title = data.title;
        this.isAllDay = data.isAllDay;
        this.startDate = data.startDate;
        this.endDate = data.endDate;
        this.place = data.place;
        // The source's own color is ignored; every official event gets officialColor,
        // isGoogleCalendar 0 and type 3.
        this.color = this.officialColor;
        this.comment = data.comment;
        this.isGoogleCalendar = 0;
        this.type = 3;
    }

    /**
     * コンストラクタ.
     * 祝日用.
     */
    public ScheduleData(HolidayData data) {

        super();

        // Joins the year, the month and day passed through DateUtil.twoDigits, and "000000" for
        // the time; start and end get the same value, so the holiday covers one day at midnight.
        String date = data.year + DateUtil.twoDigits(data.month) + DateUtil.twoDigits(data.day) + "000000";

        this.id = 0;
        this.title = data.title;
        // Holidays are always all-day, with empty place and comment rather than null.
        this.isAllDay = 1;
        this.startDate = date;
        this.endDate = date;
        this.place = "";
        this.color = this.holidayColor;
        this.comment = "";
        this.isGoogleCalendar = 0;
        this.type = 2;
    }

    /**
     * コンストラクタ.
     * JSONオブジェクトを使う場合のメソッド.
     * @param jsonObject JSONオブジェクト
     */
    public ScheduleData(JSONObject jsonObject) throws JSONException {

        super();

        // Any missing key throws JSONException; type and isGoogleCalendar are not read, so both
        // stay 0.
        this.id = jsonObject.getInt("id");
        this.title = jsonObject.getString("title");
        this.place = jsonObject.getString("location");
        this.color = jsonObject.getInt("label_color");
        this.comment = jsonObject.getString("comment");
        this.isAllDay = jsonObject.getInt("all_day_flag");
        this.startDate = DateUtil.toDateTimeString(jsonObject.getString("start_date"));
        this.endDate = DateUtil.toDateTimeString(jsonObject.getString("end_date"));
    };

    /**
     * jsonの配列をデータ配列に変換するメソッド.
     * @param jsonArray スケジュール用JSONArray
     * @return データリスト
     * @throws org.json.JSONException
     */
    public static List parseScheduleList(JSONArray jsonArray) throws JSONException {

        // Keeps the array order; one bad element aborts the whole call with JSONException.
        int listSize = jsonArray.length();
        List<ScheduleData> data = new ArrayList<ScheduleData>(listSize);

        for (int i = 0; i < listSize; i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ScheduleData scheduleData = new ScheduleData(jsonObject);
            data.add(scheduleData);
        }

        return data;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof ScheduleData)) return false;

        ScheduleData that = (ScheduleData) o;

        // Compares every instance field except type, so entries differing only in type are equal.
        if (id != that.id) return false;
        if (isAllDay != that.isAllDay) return false;
        if (color != that.color) return false;
        if (isGoogleCalendar != that.isGoogleCalendar) return false;
        if (!title.equals(that.title)) return false;
        if (!startDate.equals(that.startDate)) return false;
        if (!endDate.equals(that.endDate)) return false;
        if (place != null ? !place.equals(that.place) : that.place != null) return false;
        return comment != null ? comment.equals(that.comment) : that.comment == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals, leaving type out as well.
        int result = id;
        result = 31 * result + title.hashCode();
        result = 31 * result + isAllDay;
        result = 31 * result + startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        result = 31 * result + (place != null ? place.hashCode() : 0);
        result = 31 * result + color;
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + isGoogleCalendar;
        return result;
    }

    @Override
    public String toString() {
        return "ScheduleData{" +
                "title='" + title + '\'' +
                ", id=" + id +
                ", isAllDay=" + isAllDay +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", place=" + place +
                ", color=" + color +
                ", comment=" + comment +
                ", isGoogleCalendar=" + isGoogleCalendar +
                '}';
    }
}
