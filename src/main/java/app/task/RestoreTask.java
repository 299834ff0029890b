package app.task;

import android.content.Context;
import android.os.AsyncTask;

import app.api.portal.MembershipStatusApi;
import app.model.TaskParam;

/**
 * Runs after a purchase restore for a user that the settings still hold a non-member: asks the
 * server for the membership status again, which MembershipStatusApi records in the settings.
 */
public class RestoreTask extends AsyncTask<TaskParam, Void, Boolean> {

    private final Context context;

    public RestoreTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(TaskParam... params) {
        return new MembershipStatusApi(context).execute();
    }
}
