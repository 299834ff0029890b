/*
 * Provides a client builder whose buildClient never yields a client.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

final class UnavailableClientBuilder extends com.google.android.gms.common.api.a_2.a_3
{
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 buildClient(Context context, Looper looper, 
    com.google.android.gms.common.internal.d_2 clientSettings, Object options,
    com.google.android.gms.common.api.f_2.b_2 connectionCallbacks,
    com.google.android.gms.common.api.f_2.c_2 connectionFailedListener)
    {
        android.support.v4.media.session.b_2.a(options);

        // This client cannot be built; the call always fails.
        int e = com.google.android.gms.signin.internal.a_2.e;
        // throw null raises a NullPointerException, so callers get that exception instead of a
        // returned client.
        throw null;
    }
}
