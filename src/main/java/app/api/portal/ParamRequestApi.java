/*
 * Sends encrypted, non-POST requests to a URL chosen per call. The constructor passes an empty
 * URL, so every target comes from postWithParams, which hands the URL and parameter string to
 * send.
 */
package app.api.portal;

import android.content.Context;

import app.api.error.ApiSchemeException;
import app.api.error.WebApiRequest;

public class ParamRequestApi extends WebApiRequest {


    public ParamRequestApi(Context context) {
        super(context, "");
    }

    @Override
    protected boolean isEncrypted() {
        return true;
    }

    @Override
    protected boolean usesPost() {
        return false;
    }

    public void postWithParams(String url, String params) throws ApiSchemeException {
        send(url, params, null);
    }
}
