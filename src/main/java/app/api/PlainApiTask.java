package app.api;

import android.content.Context;

import app.api.error.ApiSchemeException;

/**
 * Downloads a file as it is, with a GET, without decrypting it. The request names the API's
 * host as its referer, so the api_scheme and api_domain strings must exist.
 */
public class PlainApiTask extends ApiTaskBase {

    protected final String url;

    public PlainApiTask(Context context, String url) throws ApiSchemeException {
        super(context);
        if (context.getResources().getIdentifier("api_scheme", "string", context.getPackageName()) == 0
                || context.getResources().getIdentifier("api_domain", "string", context.getPackageName()) == 0) {
            throw new ApiSchemeException();
        }
        this.url = url;
    }

    @Override
    protected boolean usesPost() {
        return false;
    }

    @Override
    protected boolean isEncrypted() {
        return false;
    }
}
