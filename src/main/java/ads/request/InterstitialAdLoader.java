/*
 * Holds everything one interstitial ad load needs, so the load can start later on whatever runs
 * this Runnable. The fields are fixed at construction.
 */
package ads.request;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.zzbsm;
import com.google.android.gms.internal.ads.zzcaf;

public final class InterstitialAdLoader implements Runnable {
    public final AdManagerRequest request;
    public final String adUnitId;
    public final Context context;
    private final AdLoaderBase adLoaderBase;

    public InterstitialAdLoader(Context context, String adUnitId, AdManagerRequest adManagerRequest, AdLoaderBase adLoaderBase) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = adManagerRequest;
        this.adLoaderBase = adLoaderBase;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequest adRequest = this.request;
        try {
            // Builds a zzbsm from the context and unit id, then passes it the request's a() result
            // and the stored AdLoaderBase.
            new zzbsm(context, adUnitId).zza(adRequest.a(), this.adLoaderBase);
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; it is reported through zzcaf under the tag
            // AdManagerInterstitialAd.load. Any other exception leaves run().
            zzcaf.zza(context).zzd(e, "AdManagerInterstitialAd.load");
        }
    }
}
