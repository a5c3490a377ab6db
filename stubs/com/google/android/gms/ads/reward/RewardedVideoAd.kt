// Stand-in for AdMob's rewarded video (play-services-ads, not served), as in ../MobileAds.kt: a load reports
// loaded; showing a loaded video logs it under the tag "Ads" and runs the listener's callbacks in order.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdState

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
    private val state = AdState("rewarded video")

    fun setRewardedVideoAdListener(listener: RewardedVideoAdListener) {
        this.listener = listener
    }

    fun loadAd(adUnitId: String, request: AdRequest) = state.load { listener?.onRewardedVideoAdLoaded() }

    /**
     * Runs every callback at once in a fixed order, as a full view; real AdMob follows the actual
     * viewing, which may stop early.
     */
    fun show() = state.show {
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
