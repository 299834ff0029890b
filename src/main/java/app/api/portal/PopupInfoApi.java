/*
 * Fetches popup information, a login point and an event list, each an optional key of one JSON
 * response. Each key that is present replaces its field, and absent keys leave the field as it
 * was, so a getter returns null when its key never appeared. A JSONException at any step fails the
 * call with the generic message.
 */
package app.api.portal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.log.Logger2;

public class PopupInfoApi extends ApiResultLoader {

    private List popupInfo;
    private String loginPoint;
    private List events;

    public PopupInfoApi(Context context) {
        super(context, context.getString(R.string.api_popup_info), null);
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("popupinfo")) {
                JSONArray array = json.getJSONArray("popupinfo");
                popupInfo = new ArrayList();

                // stored in reverse order of the response
                for (int i = 0; i < array.length(); i++) {
                    // Each item goes in at index 0, so a response of ["a","b","c"] is stored as
                    // ["c","b","a"].
                    popupInfo.add(0, array.getString(i));
                }
            }
            if (json.has("loginpoint")) {
                loginPoint = json.getString("loginpoint");
            }
            if (json.has("event")) {
                JSONArray array = json.getJSONArray("event");
                events = new ArrayList();

                // Events keep the response order, unlike popupinfo.
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getString(i));
                }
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

    public List getEvents() {
        return events;
    }

    public String getLoginPoint() {
        return loginPoint;
    }

    public List getPopupInfo() {
        return popupInfo;
    }

}
