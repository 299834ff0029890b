/*
 * Sends the entry's id to the schedule-delete API and, once parseResponse runs, removes the same
 * entry from the local schedule database.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import app.api.ApiResultLoader;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.ScheduleData;
import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Deletes a schedule entry on the server and from the local copy.
 */
public class DeleteEventLoader extends ApiResultLoader {

    private final ScheduleData data;

    public DeleteEventLoader(Context context, ScheduleData data) {
        // Starts from an empty parameter list and adds only the id through the inherited params
        // field.
        super(context, context.getString(R.string.api_schedule_delete), new ArrayList());
        params.add(new RequestParam("id", data.id));
        this.data = data;
    }

    @Override
    protected boolean parseResponse() {
        // The response body is not read, so reaching this method is enough for the local delete
        // and a true result. The database is opened writable for this call and closed before
        // returning.
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        db.deleteItem(data);
        db.close();
        return true;
    }
}
