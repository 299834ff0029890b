/*
 * Calls the schedule-list API with no parameters and rebuilds the local schedule table from the
 * "schedules" array of the JSON response.
 */
package app.loader;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResultLoader;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.ScheduleData;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Fetches the user's schedule entries and replaces the local copy with them.
 */
public class ScheduleListLoader extends ApiResultLoader {

    public ScheduleListLoader(Context context) {
        super(context, context.getString(R.string.api_schedule_list), null);
    }

    @Override
    protected boolean parseResponse() {
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        try {
            // Parsing comes before resetScheduleTable, so a malformed response throws before the
            // table is cleared and the old local copy stays.
            java.util.List list = ScheduleData.parseScheduleList(new JSONObject(response).getJSONArray("schedules"));
            db.resetScheduleTable();
            // An empty array leaves the table empty. insertItem results are not checked, so the
            // method returns true whenever parsing succeeded.
            for (Object s : list) {
                db.insertItem((ScheduleData) s);
            }
            return true;
        } catch (JSONException e) {
            setErrorMessage(R.string.api_failure);
            return false;
        } finally {
            // Closes the database on success, on the JSON failure path and on any other exception.
            db.close();
        }
    }
}
