/*
 * Fetches user info from the path in R.string.api_user_info_path. A successful parseResponse
 * stores the mail address, notification flag and name for the getters, which return null or false
 * until then.
 */
package app.subscription;

import android.content.Context;

import app.api.ApiResultLoader;
import app.api.error.ApiSchemeException;
import jp.co.sylalio.conanportal.android.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends ApiResultLoader {
    private String mailAddress;
    private boolean mailNotification;
    private String name;

    public UserInfoRequest(Context context) {
        super(context, context.getString(R.string.api_user_info_path), null);
    }

    @Override
    protected boolean parseResponse() {
        try {
            final JSONObject json = new JSONObject(response);
            mailAddress = json.getString("mail_address");
            // Only exactly 1 becomes true, and any other integer, such as 2, becomes false.
            mailNotification = 1 == json.getInt("mail_notification");
            name = json.getString("name");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.error_server_data);
            return false;
        }
    }


    @Override
    protected boolean prepareRequest()  throws ApiSchemeException {
        return super.prepareRequest();
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getName() {
        return name;
    }

    public boolean isMailNotification() {
        return mailNotification;
    }
}
