/*
 * Sends the user's gender and birthday to the profile update endpoint. The body is not inspected,
 * so any response that reaches parseResponse counts as success.
 */
package app.api.portal;

import android.content.Context;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.util.RequestParam;

public class ProfileUpdateApi extends ApiResultLoader {

    public ProfileUpdateApi(Context context, int gender, String birthday) {
        super(context, context.getString(R.string.api_profile_update), null);
        addProfileParams(gender, birthday);
    }

    private void addProfileParams(int gender, String birthday) {
        // Replaces the inherited params with exactly two entries. Gender is sent as decimal text,
        // so 2 becomes "2".
        params = new ArrayList();
        params.add(new RequestParam("gender", String.valueOf(gender)));
        params.add(new RequestParam("birthday", birthday));
    }

    @Override
    protected boolean parseResponse() {
        return true;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        // Error code 99 swaps in the maintenance message; every code returns false.
        if (errorCode == 99) {
            errorMessage = getContext().getString(R.string.api_maintenance);
        }
        return false;
    }

}
