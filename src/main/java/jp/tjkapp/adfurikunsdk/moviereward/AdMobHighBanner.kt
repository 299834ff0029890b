/*
 * Wraps a Google Mobile Ads banner: load builds a fresh b_2 view and an a_3 request builder,
 * attaches one shared AdListener, adds optional adapter and non-personalized extras, then sends
 * the built request. The listener callbacks update isLoaded and forward events to the
 * AdMobHighBannerListener given through setListener. isPrepared depends on both the current view
 * and isLoaded, while destroy clears the view, listener and builder.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import W1.i_2

import ads.a_2

import X1.a_2.a_3
import X1.b_2

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize

import d6.f_2

class AdMobHighBanner {
    /**
     * Read when each callback fires, so a listener set after load still gets later events.
     */
    private var bannerListener: AdMobHighBannerListener? = null
    private var requestBuilder: a_3? = null
    private var adView: b_2? = null
    /**
     * Built once and reused across loads; only destroy clears it, after which the next load builds
     * a new one.
     */
    private var adListener: AdListener? = null
    /**
     * Reset by each load and set by onAdLoaded for the current view.
     */
    private var isLoaded = false

    fun getBannerView(): View? {
        return adView
    }

    fun destroy() {
        adView?.a()
        adView = null
        adListener = null
        requestBuilder = null
    }

    @SuppressLint("MissingPermission")
    fun load(context: Activity?, adId: String?, isHigh: Boolean = false, isTestMode: Boolean = false,
             adapterClass: Class<out a_2?>? = null, adapterParams: Bundle? = null, isNPA: Boolean?) {
        // A null activity or id, or an id for which f_2.k returns true, returns early and leaves
        // any existing view and state untouched.
        if (context == null || adId == null || f_2.k(adId)) {
            return
        }

        adView?.a()
        // Resetting here lets the next onAdLoaded report success again for the new view.
        isLoaded = false
        requestBuilder = a_3()
        adView = b_2(context).apply {
            setAdUnitId(adId)
            // isHigh true picks AdSize.m, otherwise AdSize.i.
            setAdSize(if (isHigh) AdSize.m else AdSize.i)
            getOrCreateAdListener()?.let { listener ->
                setAdListener(listener)
            }
            // Adapter extras are added only in test mode when both class and params are given.
            if (isTestMode && adapterClass != null && adapterParams != null) {
                requestBuilder?.a(adapterClass, adapterParams)
            }
            // Passes the non-personalized ads flag to the AdMob adapter
            isNPA?.let {
                val nonPersonalizedAdsExtras = Bundle().apply {
                    putString("npa", if (it) "1" else "0")
                }
                requestBuilder?.c(AdMobAdapter::class.java, nonPersonalizedAdsExtras)
            }
            val adRequest = requestBuilder?.d()
            adRequest?.let {
                e(it)
            }
        }
    }

    fun setListener(listener: AdMobHighBannerListener?) {
        bannerListener = listener
    }

    fun isPrepared(): Boolean {
        // destroy nulls the view, so this turns false even though isLoaded is not reset there.
        return adView != null && isLoaded
    }

    fun pause() {
        adView?.c()
    }

    fun resume() {
        adView?.d()
    }

    private fun getOrCreateAdListener(): AdListener? {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Load success is reported only for the first load
                    val listener = bannerListener
                    // Example: the first onAdLoaded after load calls onLoadSuccess, while a later
                    // onAdLoaded on the same view finds isLoaded true and stays silent.
                    if (!isLoaded && null != listener) {
                        listener.onLoadSuccess()
                    }
                    isLoaded = true
                }

                override fun onAdFailedToLoad(loadAdError: i_2) {
                    super.onAdFailedToLoad(loadAdError)
                    val listener = bannerListener
                    // Failures are forwarded every time without changing isLoaded, so a failure
                    // after a success leaves isPrepared true.
                    listener?.onLoadFail(loadAdError.a(),loadAdError.c())

                }

                override fun onAdClosed() {
                    super.onAdClosed()
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    val listener = bannerListener
                    // Clicks reach the listener through onAdOpened, since onAdClicked forwards
                    // nothing.
                    listener?.onClick()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                }
            }
        }
        return adListener
    }

}
