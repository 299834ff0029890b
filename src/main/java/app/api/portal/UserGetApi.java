/*
 * Fetches the current user, builds a UserItem from the response's user object and stores the raw
 * response text in AppSettings. parseResponse succeeds only when that parse yields a user, which
 * getUser then returns.
 */
package app.api.portal;

import android.content.Context;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.UserItem;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResultLoader;
import app.api.error.ApiSchemeException;
import app.pref.AppSettings;

public class UserGetApi extends ApiResultLoader {

    UserItem user = null;

    public UserGetApi(Context context) {
        super(context, context.getString(R.string.api_user_get), null);
    }

    /**
     * Returns null, after setting the generic failure message, when the JSON cannot be read or has
     * no usable user object.
     */
    private UserItem parseUser(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            UserItem user = new UserItem(obj.getJSONObject("user"));

            // The response is saved under the key "UserGetApi" only after the UserItem was built,
            // so an unparseable response is never stored.
            AppSettings settings = new AppSettings(getContext());
            settings.saveString("UserGetApi", response);

            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.api_failure);
        }

        return null;
    }

    @Override
    protected boolean parseResponse() {
        user = parseUser(response);
        if (user == null) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean prepareRequest() throws ApiSchemeException {
        return super.prepareRequest();
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    public UserItem getUser() {
        return user;
    }

}
