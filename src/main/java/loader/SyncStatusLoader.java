package loader;

import android.content.Context;

import app.api2.StampScheduleApi;

/**
 * The schedule screen's status step: refreshes the schedule-stamp purchase rows that decide
 * whether the stamp tab opens.
 */
public class SyncStatusLoader extends StampScheduleApi {

    public SyncStatusLoader(Context context) {
        super(context);
    }
}
