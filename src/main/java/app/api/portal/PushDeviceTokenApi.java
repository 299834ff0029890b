/*
 * Registers a push token with the server and, once the call succeeds, stores that token in
 * AppSettings as the instance id.
 */
package app.api.portal;

import android.content.Context;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.log.Logger2;
import app.pref.AppSettings;

public class PushDeviceTokenApi extends ApiResultLoader {

    private String pushToken;

    public PushDeviceTokenApi(Context context, String pushToken) {
        super(context, context.getString(R.string.api_push_device_token), null);
        addPushTokenParam(pushToken);
        this.pushToken = pushToken;
    }

    private void addPushTokenParam(String pushToken) {
        // The token is the only request parameter; the constructor also keeps it in pushToken for
        // parseResponse.
        params = new ArrayList();
        params.add(new RequestParam("push_token", pushToken));
    }

    @Override
    protected boolean parseResponse() {
        Logger2.log("PushDeviceTokenApi succeed. ");
        // The token is saved only here, after a successful response, so a failed registration
        // leaves the stored instance id unchanged.
        AppSettings settings = new AppSettings(getContext());
        settings.setInstanceId(pushToken);
        return true;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        // A failure is only logged, together with the current error message.
        Logger2.log("PushDeviceTokenApi failed. " + getErrorMessage());
        return false;
    }

}
