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
    var lastintShown = System.currentTimeMillis()
    var db: FirebaseFirestore = FirebaseFirestore.getInstance()
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        /* initialization */
        _preferences = Preferences(cordova.context, "runnerNinja", Context.MODE_PRIVATE)
        val gson = Gson()
        val user = gson.fromJson<LoginPage.User>(_preferences.getString("data", ""), LoginPage.User::class.java)
        /* initialization ends here */
        val string = args.getString(0)

        when (action) {

            "shareApp"->{
                var intent = ShareCompat.IntentBuilder.from(cordova.activity)
                        .setType("text/plain")
                        .setChooserTitle("Share this game")
                intent.setText("http://play.google.com/store/apps/details?id=" + cordova.activity.packageName).startChooser()



            }
            "showIntAd" -> {
                // lastintShown holds the earliest time of the next interstitial, so at most one is
                // shown every 50 000 ms.
                if (lastintShown < System.currentTimeMillis()) {
                    BrineRio.sendBroadcast(cordova.context, "showIntAd")
                    lastintShown = System.currentTimeMillis() + 50000
                }
            }

            "showVideoAd" -> {
                BrineRio.sendBroadcast(cordova.context, "showVideoAd")
                callbackContext.success("done")
                // Stays false so "isVideoReady" answers false until "updateScore" sets it back.
                showVideo = false
            }

            "isVideoReady" -> {
                if (showVideo)
                    callbackContext.success(Constants.isRewardLoaded.toString())
                else
                    callbackContext.success(false.toString())
            }
            "beginning" -> {
                // Answers "{}" if MainActivity has not stored the friend list yet.
                callbackContext.success(_preferences.getString("beginning", "{}"))
                BrineRio.sendBroadcast(cordova.context, "close")
            }

            "highscore" -> {
                // string must parse as an Int. Only success calls back; a failed update sends
                // nothing.
                db.collection("users").document(user.id).update("hscore", string.toInt())
                        .addOnSuccessListener { callbackContext.success("Yes") }
            }
            "updateScore" -> {
                db.collection("users").document(user.id).update("score", string.toInt())
                        .addOnSuccessListener { callbackContext.success("Yes") }
                showVideo = true

            }

            "controlDisable" -> {
                db.collection("users").document(user.id).update("control", 0)
                        .addOnSuccessListener { callbackContext.success("Yes") }
            }

            "controlEnable" -> {
                db.collection("users").document(user.id).update("control", 1)
                        .addOnSuccessListener { callbackContext.success("Yes") }
            }
            else -> return false
        }



        return true
    }
}
