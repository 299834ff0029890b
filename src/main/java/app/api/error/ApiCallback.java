/*
 * Outcome hooks for AsyncWebApi: a result, an expired session, or cancellation.
 */
package app.api.error;

public interface ApiCallback {
    void onResult(final boolean succeeded);
    void onSessionExpired();
    void onCancelled();
}
