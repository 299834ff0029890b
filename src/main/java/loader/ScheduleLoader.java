/*
 * Parses one schedule-index response and writes it into the schedule database in four steps:
 * holidays, official schedules, user schedules and stamps. All four go through one writable
 * connection that the finally block closes whichever way parsing ends. A JSON or date parse error
 * sets the api_failure message, and parseResponse returns false.
 */
package loader;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.List;

import app.api.ApiResultLoader;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.HolidayData;
import app.schedule.model.OfficialSchedule;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Fetches the schedule data (holidays, official schedules, the user's entries and stamps) and
 * writes it into the schedule database that the calendar reads.
 */
public class ScheduleLoader extends ApiResultLoader {

    public ScheduleLoader(Context context, java.util.ArrayList params) {
        super(context, context.getString(R.string.api_schedule_index), params);
    }

    @Override
    protected boolean parseResponse() {
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        try {
            List holidays = HolidayData.parseHolidays(response);
            if (holidays != null) {
                for (Object holiday : holidays) {
                    HolidayData h = (HolidayData) holiday;
                    // Holidays are only added, never replaced: a date that already has a row keeps
                    // it, so repeated loads add no duplicates.
                    if (db.findHoliday(h.year, h.month, h.day) == null) {
                        db.insertHoliday(h);
                    }
                }
            }
            List officials = OfficialSchedule.parseSchedules(response);
            if (officials != null && officials.size() > 0) {
                // The cutoff is the earliest year among the parsed schedules; with rows for two
                // years, everything from the earlier year on is deleted and rewritten, while older
                // years stay.
                int from = ((OfficialSchedule) officials.get(0)).getYear();
                for (Object o : officials) {
                    from = Math.min(from, ((OfficialSchedule) o).getYear());
                }
                db.deleteOfficialSchedulesFrom(from);
                for (Object o : officials) {
                    db.insertOfficialSchedule((OfficialSchedule) o);
                }
            }
            JSONObject json = new JSONObject(response);
            JSONArray schedules = json.optJSONArray("schedules");
            if (schedules != null) {
                // The table is cleared only when the key is present, so a response without
                // schedules leaves the stored ones untouched.
                db.resetScheduleTable();
                for (Object s : ScheduleData.parseScheduleList(schedules)) {
                    db.insertItem((ScheduleData) s);
                }
            }
            JSONArray stamps = json.optJSONArray("stamps");
            if (stamps != null) {
                // Same rule as the schedules: the stamp table is cleared and refilled only when
                // the response has a stamps array.
                db.resetStampTable();
                for (Object s : StampData.parseStamps(stamps)) {
                    db.upsertItem((StampData) s);
                }
            }
            return true;
        } catch (JSONException | ParseException e) {
            setErrorMessage(R.string.api_failure);
            return false;
        } finally {
            db.close();
        }
    }
}
