/*
 * Posts the target day and the stamp id to the stamp-register API. It then stores the stamp
 * locally under the id the response returns, writing that id into the caller's StampData first.
 */
package app.loader;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.api.ApiResultLoader;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.StampData;
import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Puts a schedule stamp on a day, on the server and in the local copy.
 */
public class RegisterRecurringEventLoader extends ApiResultLoader {

    private final StampData data;

    public RegisterRecurringEventLoader(Context context, StampData data) {
        // Only target_date and schedule_stamp_id are sent; the stamp has no id yet, as the
        // response supplies it.
        super(context, context.getString(R.string.api_schedule_stamp_register), new ArrayList());
        params.add(new RequestParam("target_date", data.targetDate));
        params.add(new RequestParam("schedule_stamp_id", data.stampId));
        this.data = data;
    }

    @Override
    protected boolean parseResponse() {
        try {
            data.id = new JSONObject(response).getInt("id");
        } catch (JSONException e) {
            // A body that is not JSON or has no numeric "id" sets the api_failure message and
            // returns false, leaving the database untouched.
            setErrorMessage(R.string.api_failure);
            return false;
        }
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        // The stored stamp already carries the server's id here, and upsertItem's result decides
        // the loader's success.
        boolean saved = db.upsertItem(data);
        db.close();
        return saved;
    }
}
