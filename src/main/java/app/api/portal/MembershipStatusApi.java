/*
 * Fetches the user's membership status, saves the flags it returns into AppSettings and, for
 * non-members, starts a stamp synchronization task. The three fields change only in parseResponse,
 * and only member is exposed, through isMember.
 */
package app.api.portal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.log.Logger2;
import app.pref.AppSettings;
import app.stamp.task.StampSyncTask;

public class MembershipStatusApi extends ApiResultLoader {

    boolean member = false;
    boolean stampFree = false;
    boolean memberInfoRegistered = false;

    public MembershipStatusApi(Context context) {
        super(context, context.getString(R.string.api_membership_status), null);
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // A body without is_member is a failure before anything is saved.
            if (!json.has("is_member")) {
                setErrorMessage(R.string.api_failure);
                return false;
            }

            member = (json.getInt("is_member") == 1);

            // Each flag is written as soon as it is read. If can_get_stamp_free is missing, getInt
            // throws after the member flag has already been saved.
            AppSettings settings = new AppSettings(getContext());
            settings.setMember(member);
            stampFree = (json.getInt("can_get_stamp_free") == 1);
            settings.setFreeGetStamp(stampFree);

            // optInt yields 0 when the key is absent, so a missing value is saved as false.
            memberInfoRegistered = (json.optInt("is_member_info_registered") == 1);
            settings.setSubscription(memberInfoRegistered);

            if (!member) {
                startStampTask();
            }
        } catch (JSONException e) {
            Logger2.logException(e);
            setErrorMessage(R.string.api_failure);
            return false;
        }
        return true;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    void startStampTask() {
        // The task gets the application context rather than the context this loader was built
        // with.
        new StampSyncTask(getContext().getApplicationContext(), true).execute();
    }

    public boolean isMember() {
        return member;
    }


}
