/*
 * Hosts the Cordova web game, runs its interstitial and rewarded video ads, and caches a
 * leaderboard snapshot for the page. On create it reads the logged-in user from preferences,
 * queries up to 20 Firestore users, and stores a "beginning" JSON with the user's high score,
 * control flag and other players' first names and scores. A BrineRio broadcast receiver turns the
 * messages "showIntAd", "showVideoAd" and "close" into ad shows or a switch from the login layout
 * to the web view. Rewarded-video listener callbacks keep Constants.isRewardLoaded in step with
 * whether a video is ready.
 */
package com.brinerio.runnerninja

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.brinerio.Interfaces.BroadCast
import com.brinerio.Utils.Preferences
import com.brinerio.BrineRio
import org.apache.cordova.CordovaActivity

class MainActivity : CordovaActivity(), RewardedVideoAdListener {

    class Friend(var name: String, var score: Long)
    /**
     * Serialized by Gson under "beginning"; property names become JSON keys, and control defaults
     * to 1 when not given.
     */
    class Beginning(var highest: Long, var friends: ArrayList<Friend>, var control: Long = 1)

    var db: FirebaseFirestore = FirebaseFirestore.getInstance()
    lateinit var pref: Preferences
    internal lateinit var ad: InterstitialAd
    /**
     * Assigned in onCreate; the pause, resume and destroy hooks forward the activity lifecycle to
     * it.
     */
    private lateinit var vad: RewardedVideoAd

    override fun onRewarded(reward: RewardItem) {

    }

    override fun onRewardedVideoAdLeftApplication() {
        Constants.isRewardLoaded = false
    }

    /**
     * Clears the ready flag and requests the next video so a later "showVideoAd" has one to play.
     */
    override fun onRewardedVideoAdClosed() {
        Constants.isRewardLoaded = false
        vad.loadAd("ca-app-pub-3940256099942544/5224354917", AdRequest.Builder().addTestDevice("B6B0B0600526D50351638DBFD7892B01").addTestDevice("9363FDD0F07AFDD27EBB42580BD56B31").build())
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Constants.isRewardLoaded = false
    }

    override fun onRewardedVideoAdLoaded() {
        Constants.isRewardLoaded = true
    }

    override fun onRewardedVideoAdOpened() {
    }



    override fun onRewardedVideoStarted() {
    }

    /**
     * Requests a fresh video and marks none ready until onRewardedVideoAdLoaded fires again.
     */
    override fun onRewardedVideoCompleted() {
        vad.loadAd("ca-app-pub-3940256099942544/5224354917", AdRequest.Builder().addTestDevice("B6B0B0600526D50351638DBFD7892B01").addTestDevice("9363FDD0F07AFDD27EBB42580BD56B31").build())
        Constants.isRewardLoaded = false
    }

    private lateinit var brineRio :BrineRio
    public override fun onPause() {
        super.onPause()
        vad.pause(this)
    }

    public override fun onResume() {

        super.onResume()
        vad.resume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        vad.destroy(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        brineRio = BrineRio(this)
        pref = Preferences(this, "runnerNinja", Context.MODE_PRIVATE)
        // Expects a user saved as JSON under "data"; its id, hscore and control feed the query
        // filter and the snapshot below.
        val user = Gson().fromJson(pref.getString("data", ""), LoginPage.User::class.java)
        val friends = ArrayList<Friend>()

        // Asynchronous: friends is filled inside the listener, and the snapshot is written only
        // after all returned documents are read. Each document needs "id" and "hscore", or the !!
        // calls throw.
        db.collection("users").limit(20).get().addOnSuccessListener {
            for (document in it.documents) {
                if (document.getString("id")!! != user.id)
                    friends.add(Friend(filterName(document.getString("name")), document.getLong("hscore")!!))
            }
            // For a user with hscore 120 and one other player "Ana Lee" scoring 80, this stores
            // {"highest":120,"friends":[{"name":"Ana","score":80}],"control":1}.
            pref.putString("beginning", Gson().toJson(Beginning(user.hscore, friends, user.control))).apply()
        }

        brineRio.receiveBroadcast(object : BroadCast {
            override fun thingtoBroadCast(message: String?) {
                // "close" replaces the login layout with the Cordova web view, so the game becomes
                // visible.
                when (message) {
                    "showIntAd" -> ad.show()
                    "showVideoAd" -> vad.show()
                    "close" -> setContentView(appView.view)
                }
            }
        })

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")
      ad = InterstitialAd(this)
        ad.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

        vad =MobileAds.getRewardedVideoAdInstance(this)
        vad.setRewardedVideoAdListener(this)
        vad.loadAd("YOUR_REWARDED_AD_UNIT_ID",AdRequest.Builder()
            .addTestDevice("B6B0B0600526D50351638DBFD7892B01")
            .addTestDevice("9363FDD0F07AFDD27EBB42580BD56B31").build())

        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {

            }


            override fun onAdClosed() {
                // Loads the next interstitial as soon as one is dismissed, so the following show
                // has content.
                ad.loadAd(AdRequest.Builder().addTestDevice("B6B0B0600526D50351638DBFD7892B01").addTestDevice("9363FDD0F07AFDD27EBB42580BD56B31").build())
            }

        }

        ad.loadAd(AdRequest.Builder().addTestDevice("B6B0B0600526D50351638DBFD7892B01")
            .addTestDevice("9363FDD0F07AFDD27EBB42580BD56B31").build())

        val extras: Bundle? = intent.extras
        // A background start only moves the task back; the URL is still loaded.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true)
        }
            loadUrl(launchUrl)

        // Covers the web view with the login layout until a "close" broadcast arrives.
        setContentView(R.layout.activity_login_page)
    }

    /**
     * Returns "" for null, the whole name when it has no space, and otherwise the text before the
     * first space. For example, "Jo Ann Lee" gives "Jo", and " Bob" gives "" because of the
     * leading space.
     */
    private fun filterName(name: String?): String {
        if (name == null)
            return ""

        return name.split(" ").let {
            if (it.size == 1)
                return name
            else
                return@let it[0]
        }
    }
}
