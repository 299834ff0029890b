package jp.co.sylalio.conanportal.android.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Each token refresh restarts RegistrationIntentService, which fetches the new token and sends it
 * to the server.
 */
public class CyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated token and notify the app's server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
