/*
 * AdRequest subclass that can only be created through its nested builder: the constructor is
 * private, and the builder's d() passes the builder to it, which hands it on to the AdRequest
 * constructor.
 */
package ads.request;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.internal.client.P0_2;

/** An {@link AdRequest} created by {@link AdManagerRequestBuilder}. */
public final class AdManagerRequest extends AdRequest {

    /** Builder for {@link AdManagerRequest} objects. */
    public static final class AdManagerRequestBuilder
            extends AdRequest.a_2 {

        @Override
        public final AdManagerRequest d() {
            return new AdManagerRequest(this);
        }
    }

    private AdManagerRequest(AdManagerRequestBuilder adManagerRequestBuilder) {
        super(adManagerRequestBuilder);
    }

    @Override
    public final P0_2 a() {
        return a;
    }
}
