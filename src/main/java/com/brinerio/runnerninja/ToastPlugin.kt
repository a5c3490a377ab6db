/*
 * Cordova plugin that the web game calls by action name. Each action broadcasts to MainActivity,
 * reads the cached "beginning" snapshot, or updates the logged-in user's Firestore document. Every
 * call rebuilds preferences, parses the user from "data" and reads args[0], so args must hold at
 * least one element. showVideo makes "isVideoReady" report false after a video is shown, until
 * "updateScore" arrives, and nextIntAdTime throttles interstitials.
 */
package com.brinerio.runnerninja

import android.content.Context
import androidx.core.app.ShareCompat
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.brinerio.Utils.Preferences
import com.brinerio.BrineRio
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class ToastPlugin : CordovaPlugin() {

    lateinit var _preferences: Preferences
    var showVideo = true
    /**
     * Starts at creation time, so the first interstitial is allowed on the first call made after
     * that moment.
     */
    var nextIntAdTime = System.currentTimeMillis()
    var db: FirebaseFirestore = FirebaseFirestore.getInstance()
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        _preferences = Preferences(cordova.context, "runnerNinja", Context.MODE_PRIVATE)
        val user = Gson().fromJson(_preferences.getString("data", ""), LoginPage.User::class.java)
        val argument = args.getString(0)

        when (action) {

            "shareApp"->{
                ShareCompat.IntentBuilder.from(cordova.activity)
                        .setType("text/plain")
                        .setChooserTitle("Share this game")
                        .setText("http://play.google.com/store/apps/details?id=" + cordova.activity.packageName).startChooser()



            }
            "showIntAd" -> {
                // At most one interstitial is shown every 50 000 ms.
                if (nextIntAdTime < System.currentTimeMillis()) {
                    BrineRio.sendBroadcast(cordova.context, "showIntAd")
                    // Example: a show at t=1000 blocks further interstitials until t exceeds
                    // 51000.
                    nextIntAdTime = System.currentTimeMillis() + 50000
                }
            }

            "showVideoAd" -> {
                BrineRio.sendBroadcast(cordova.context, "showVideoAd")
                // Replies at once after the broadcast, without waiting for the video to play or
                // finish.
                callbackContext.success("done")
                showVideo = false
            }

            "isVideoReady" -> {
                if (showVideo)
                    // Replies with the string "true" or "false".
                    callbackContext.success(Constants.isRewardLoaded.toString())
                else
                    callbackContext.success(false.toString())
            }
            "beginning" -> {
                // Returns "{}" if MainActivity's Firestore query has not stored the snapshot yet,
                // then tells the activity to show the web view.
                callbackContext.success(_preferences.getString("beginning", "{}"))
                BrineRio.sendBroadcast(cordova.context, "close")
            }

            "highscore" -> {
                // argument must parse as an Int. Only success calls back; a failed update sends
                // nothing.
                db.collection("users").document(user.id).update("hscore", argument.toInt())
                        .addOnSuccessListener { callbackContext.success("Yes") }
            }
            "updateScore" -> {
                // A non-integer argument throws NumberFormatException before any update is sent.
                db.collection("users").document(user.id).update("score", argument.toInt())
                        .addOnSuccessListener { callbackContext.success("Yes") }
                // Re-enables video readiness reports once a score has been submitted.
                showVideo = true

            }

            "controlDisable" -> {
                // Sets the control flag to 0, the same flag that MainActivity copies into
                // Beginning.control.
                db.collection("users").document(user.id).update("control", 0)
                        .addOnSuccessListener { callbackContext.success("Yes") }
            }

            "controlEnable" -> {
                db.collection("users").document(user.id).update("control", 1)
                        .addOnSuccessListener { callbackContext.success("Yes") }
            }
            else -> return false
        }



        // Unknown actions return false in the else branch, so Cordova can treat them as invalid;
        // every handled action ends here.
        return true
    }
}
