/*
 * Callbacks for an ad's load result, click, open and close events.
 */
package ads;

public interface AdListener2 {
    void onAdLoaded();
    void onAdFailedToLoad(final int adErrorCode);
    void onAdClicked();
    void onAdOpened();
    void onAdClosed();
}
