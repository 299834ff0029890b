/*
 * Declares a sign-in client that binds callbacks and can disconnect.
 */
package app.signin;

public interface SignInClient extends com.google.android.gms.common.api.a_2.f_2
{

    public abstract void bindCallbacks(F2.c_2 callbacks);


    public abstract void disconnect();
}
