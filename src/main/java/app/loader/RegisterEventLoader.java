/*
 * Posts a new entry's fields to the register API and reads the id that the server assigns from the
 * JSON response. It writes that id into the passed ScheduleData and inserts that object locally,
 * and getScheduleId exposes the id afterwards.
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
 * Registers a new schedule entry on the server and stores it locally under the id it gets.
 */
public class RegisterEventLoader extends ApiResultLoader {

    private final ScheduleData data;
    /**
     * Stays 0 until a response with an "id" is parsed, so 0 from getScheduleId means no id was
     * received.
     */
    private int scheduleId = 0;

    public RegisterEventLoader(Context context, ScheduleData data) {
        super(context, context.getString(R.string.api_schedule_register), ScheduleParams.of(data));
        this.data = data;
    }

    @Override
    protected boolean parseResponse() {
        try {
            scheduleId = new JSONObject(response).getInt("id");
        } catch (JSONException e) {
            setErrorMessage(R.string.api_failure);
            return false;
        }
        // For {"id":42}, scheduleId and data.id both become 42 before the insert, so the local row
        // carries the server's id, and the caller's ScheduleData object is changed too.
        data.id = scheduleId;
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        boolean saved = db.insertItem(data);
        db.close();
        return saved;
    }

    public int getScheduleId() {
        return scheduleId;
    }
}
