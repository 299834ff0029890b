/*
 * Registers a subscription by sending the name, mail address, notification flag, birth date and
 * gender from SubscriptionInfoData to the path in R.string.api_subscription_register_path. Like
 * SubscriptionBasicRequest, it ignores the response body and treats any parsed response as
 * success.
 */
package app.subscription;

import android.content.Context;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.api.error.ApiSchemeException;
import jp.co.sylalio.conanportal.android.app.R;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.model.SubscriptionInfoData;

public class SubscriptionRegisterRequest extends ApiResultLoader {

    public SubscriptionRegisterRequest(Context context,SubscriptionInfoData info) {
        super(context, context.getString(R.string.api_subscription_register_path), null);
        fillParams(info);
    }

    private void fillParams(SubscriptionInfoData info) {
        // A fresh list replaces any inherited params, so only these five entries are sent.
        params = new ArrayList<>();

        params.add(new RequestParam("name", info.getName()));
        params.add(new RequestParam("mail_address", info.getMail()));
        params.add(new RequestParam("mail_notification", info.isMailCheck() ? 1 : 0));
        // getContext() works here because the super constructor has already run. The birth date's
        // text form is decided by SubscriptionInfoData.getBirthParameter.
        params.add(new RequestParam("birth_day",info.getBirthParameter(getContext())));
        params.add(new RequestParam("gender", info.getSex()));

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
