// Stand-in for AdMob (play-services-ads, not served): no ad network here. A load reports loaded to the
// listener on the main thread; showing a loaded ad logs it under the tag "Ads" and runs its listener's
// callbacks as a viewer who watches it to the end and closes it.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.reward.RewardedVideoAd

/** Whether an ad is loaded: a load sets it on the main thread, a show of a loaded ad clears it. */
internal class AdState(private val name: String) {
    private var loaded = false

    /**
     * Every load succeeds here once the main looper runs; real AdMob loads over the network and
     * may report a failure instead.
     */
    fun load(onLoaded: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            loaded = true
            onLoaded()
        }
    }

    fun show(callbacks: () -> Unit) {
        Log.i("Ads", if (loaded) "$name shown" else "$name not loaded")
        if (!loaded) return
        loaded = false
        callbacks()
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {}

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

class AdRequest {
    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private val state = AdState("interstitial")

    fun loadAd(request: AdRequest) = state.load { adListener?.onAdLoaded() }

    fun show() = state.show { adListener?.onAdClosed() }
}
