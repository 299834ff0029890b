/*
 * Turns a JSON document's "japan_holidays" array into holiday entries, each holding a title and a
 * calendar date split into year, month and day. parseHolidays reads each element's "title" and
 * "target_date" and passes them to the two-argument constructor, which parses the date as
 * yyyyMMdd. equals and hashCode use the same four fields, so entries with the same title and date
 * are interchangeable in sets and maps.
 */
package app.schedule.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 休日情報を格納するクラス.
 */
public class HolidayData {

    public int year = 0;

    public int month = 0;

    public int day = 0;

    public String title;

    /**
     * コンストラクタ.
     */
    public HolidayData() {}

    /**
     * コンストラクタ.
     * @param title 休日タイトル
     * @param targetDate ターゲット日
     */
    public HolidayData(String title, String targetDate) throws ParseException {

        this.title = title;

        // The formatter and the Calendar below both use Asia/Tokyo, so the parsed instant maps
        // back to the same day whatever the device's default zone is.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // A string that does not start in the yyyyMMdd form throws ParseException, which also
        // aborts parseHolidays.
        Date dateTarget = formatter.parse(targetDate);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTime(dateTarget);
        this.year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to store months as 1 to 12.
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 休日イベントJSONを配列に変換.
     */
    public static List parseHolidays(String jsonStr) throws ParseException, JSONException {

        JSONObject jsonObj = new JSONObject(jsonStr);

        // A missing key gives null rather than an empty list, so callers must check for null.
        if (!jsonObj.has("japan_holidays")) {
            return null;
        }

        JSONArray jsonList = jsonObj.getJSONArray("japan_holidays");

        int listSize = jsonList.length();
        List<HolidayData> holidays = new ArrayList<HolidayData>(listSize);

        for (int i = 0; i < listSize; i++) {

            // Each element must be an object with string "title" and "target_date" keys; a missing
            // key throws JSONException and no partial list is returned.
            jsonObj = jsonList.getJSONObject(i);

            String title = jsonObj.getString("title");
            String date = jsonObj.getString("target_date");
            HolidayData holiday = new HolidayData(title, date);
            holidays.add(holiday);
        }

        return holidays;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HolidayData that = (HolidayData) o;

        if (year != that.year) return false;
        if (month != that.month) return false;
        if (day != that.day) return false;
        // Compares titles in a null-safe way: two null titles are equal.
        return title != null ? title.equals(that.title) : that.title == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal entries give equal hash codes.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + year;
        result = 31 * result + month;
        result = 31 * result + day;
        return result;
    }

    @Override
    public String toString() {
        return "HolidayData{" +
                "title='" + title + '\'' +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                '}';
    }
}
