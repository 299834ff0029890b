/*
 * Fetches a GCM token for the configured sender ID and uploads it through PushDeviceTokenApi.
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the token fetch
 * stays off the main thread.
 */
package jp.co.sylalio.conanportal.android.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.co.sylalio.conanportal.android.R;

import app.api.portal.PushDeviceTokenApi;
import app.log.Logger2;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The name passed to super names the worker thread.
        super("Registration service");
    }

    /**
     * A failure is only logged, so the token stays unregistered until a later token refresh starts
     * this service again.
     */
    protected void sendRegistrationToServer(String token) {
        PushDeviceTokenApi api = new PushDeviceTokenApi(getApplicationContext(), token);
        api.execute();
        if (!api.isSuccess()) {
            Logger2.log("Registration service:PushDeviceTokenApi failed. " + api.getErrorMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network and throws IOException on failure, which the catch
            // below logs and swallows.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Logger2.log("Registration service:token=" + token);
            sendRegistrationToServer(token);
        } catch (IOException e) {
            Logger2.log("Registration service:IO Exception " + e.getMessage());
        }
    }

}
