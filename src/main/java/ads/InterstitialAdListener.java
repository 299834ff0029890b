/*
 * Adds an impression callback to the basic ad lifecycle callbacks.
 */
package ads;

public interface InterstitialAdListener extends AdListener2 {

    void onAdImpression();
}
