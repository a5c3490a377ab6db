/*
 * Delivers string messages within the app as broadcasts. sendBroadcast tags an intent with a fixed
 * action and this app's package, and receiveBroadcast registers a receiver for that action that
 * passes each intent's "message" extra to a BroadCast listener.
 */
package com.brinerio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.brinerio.Interfaces.BroadCast

/** Carries messages between ToastPlugin and MainActivity as broadcasts within this app. */
class BrineRio(private val context: Context) {

    /**
     * Each call registers another receiver and keeps it, so a message reaches every listener
     * registered so far.
     */
    fun receiveBroadcast(listener: BroadCast) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The extra is null when an intent for this action arrives without it, which is
                // why the listener takes String?.
                listener.thingtoBroadCast(intent.getStringExtra(MESSAGE))
            }
        }
        val filter = IntentFilter(ACTION)
        // From Android 13 the flag stops other apps from reaching this receiver; older versions
        // lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }

    companion object {
        private const val ACTION = "com.brinerio.BrineRio"
        private const val MESSAGE = "message"

        fun sendBroadcast(context: Context, message: String) {
            // setPackage limits delivery to this app's own receivers.
            context.sendBroadcast(Intent(ACTION).setPackage(context.packageName).putExtra(MESSAGE, message))
        }
    }
}
