/*
 * Calls the response-code endpoint without parameters and accepts any body. What it does with a
 * response depends on how handleFailure sorts error codes.
 */
package app.api.portal;

import android.content.Context;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.error.ApiSchemeException;
import app.api.ApiResultLoader;

public class ResponseCodeApi extends ApiResultLoader {


    public ResponseCodeApi(Context context) {
        super(context, context.getString(R.string.api_response_code), null);
    }

    @Override
    protected boolean parseResponse() {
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
        // Code 99 sets the maintenance message and returns false. Code 9 returns true and leaves
        // the message unchanged. Every other code returns false.
        if (errorCode == 99) {
            errorMessage = getContext().getString(R.string.api_maintenance);
            return false;
        } else if (errorCode == 9) {
            return true;
        }
        return false;
    }
}
