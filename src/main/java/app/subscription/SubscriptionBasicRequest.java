/*
 * Sends the name, mail address and mail-notification flag from SubscriptionInfoData to the path in
 * R.string.api_subscription_basic_path. The response body is never read, so parseResponse reports
 * success for any response that reaches it.
 */
package app.subscription;

import android.content.Context;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.api.error.ApiSchemeException;
import jp.co.sylalio.conanportal.android.app.R;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.model.SubscriptionInfoData;

public class SubscriptionBasicRequest extends ApiResultLoader {

    public SubscriptionBasicRequest(Context context, SubscriptionInfoData info) {
        super(context, context.getString(R.string.api_subscription_basic_path), null);
        // This runs after super, so params is set before any request can be prepared.
        fillParams(info);
    }

    private void fillParams(SubscriptionInfoData info) {
        params = new ArrayList<>();

        params.add(new RequestParam("name", info.getName()));
        params.add(new RequestParam("mail_address", info.getMail()));
        // The boolean goes out as the integer 1 or 0.
        params.add(new RequestParam("mail_notification", info.isMailCheck() ? 1 : 0));
    }


    @Override
    protected boolean parseResponse() {
        return true;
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
}
