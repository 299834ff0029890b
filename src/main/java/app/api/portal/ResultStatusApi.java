/*
 * Sends caller-supplied parameters to the result-status endpoint. The response counts as success
 * only when its status field is 0.
 */
package app.api.portal;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.log.Logger2;

public class ResultStatusApi extends ApiResultLoader {

    public ResultStatusApi(Context context, ArrayList params) {
        super(context, context.getString(R.string.api_result_status), params);
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);

            // A missing or non-integer status throws JSONException and ends as the generic
            // failure.
            int statusCode = json.getInt("status");
            if (statusCode != 0) {
                // When error_msg is present, its integer value goes to setErrorMessage. A
                // non-integer value throws and falls back to the generic failure in the catch.
                if (json.has("error_msg")) {
                    setErrorMessage(json.getInt("error_msg"));
                } else {
                    setErrorMessage(R.string.api_failure);
                }
                return false;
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

}
