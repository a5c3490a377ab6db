// Stand-in for AdMob's rewarded video (play-services-ads, not served), as in ../MobileAds.kt: a load reports
// loaded; showing a loaded video logs it under the tag "Ads" and runs the listener's callbacks in order.
package com.google.android.gms.ads.reward

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.mainThread

interface RewardItem

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd internal constructor() {
    private var listener: RewardedVideoAdListener? = null
    private var loaded = false

    fun setRewardedVideoAdListener(listener: RewardedVideoAdListener) {
        this.listener = listener
    }

    fun loadAd(adUnitId: String, request: AdRequest) {
        mainThread.post {
            loaded = true
            listener?.onRewardedVideoAdLoaded()
        }
    }

    fun show() {
        Log.i("Ads", if (loaded) "rewarded video shown" else "rewarded video not loaded")
        if (!loaded) return
        loaded = false
        listener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(object : RewardItem {})
            onRewardedVideoAdClosed()
        }
    }

    fun pause(context: Context) {}

    fun resume(context: Context) {}

    fun destroy(context: Context) {
        listener = null
    }
}
