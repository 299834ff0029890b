/*
 * Sends the stamp's id to the stamp-delete API, then removes that stamp from the local schedule
 * database when parseResponse runs.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import app.api.ApiResultLoader;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.StampData;
import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Takes a schedule stamp off its day, on the server and in the local copy.
 */
public class DeleteRecurringEventLoader extends ApiResultLoader {

    private final StampData data;

    public DeleteRecurringEventLoader(Context context, StampData data) {
        super(context, context.getString(R.string.api_schedule_stamp_delete), new ArrayList());
        // The id is the only request field; the stamp's date and stamp id are not sent for a
        // delete.
        params.add(new RequestParam("id", data.id));
        this.data = data;
    }

    @Override
    protected boolean parseResponse() {
        // The response body is ignored; deleteStamp runs and true is returned, with the database
        // opened and closed within this call.
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        db.deleteStamp(data);
        db.close();
        return true;
    }
}
