/*
 * Posts the entry's fields plus its id to the schedule-edit API, then updates the local row with
 * the same id.
 */
package app.loader;

import android.content.Context;

import app.api.ApiResultLoader;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.ScheduleData;
import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Saves the changes of an existing schedule entry on the server and in the local copy.
 */
public class EditEventLoader extends ApiResultLoader {

    private final ScheduleData data;

    public EditEventLoader(Context context, ScheduleData data) {
        super(context, context.getString(R.string.api_schedule_edit), ScheduleParams.of(data));
        // ScheduleParams supplies the seven content fields, and the id is appended last;
        // RegisterEventLoader sends the same fields without it.
        params.add(new RequestParam("id", data.id));
        this.data = data;
    }

    @Override
    protected boolean parseResponse() {
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(getContext()).openWritable();
        // The result of updateItemById becomes the loader's result, and the response body itself
        // is not read.
        boolean saved = db.updateItemById(data);
        db.close();
        return saved;
    }
}
