/*
 * Memberless abstract subtype of c_2 that InterstitialAdLoader passes into its load call.
 */
package ads.request;

import W1.c_2;

public abstract class AdLoaderBase extends c_2 {
}
