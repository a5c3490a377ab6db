/*
 * Runs the whole app once with three other players and prints what each step left behind. It shows
 * the stored preferences, each ToastPlugin call's answer and the ads that call showed, the
 * activity started, the final users document and whether the login layout remains.
 */
package com.brinerio.runnerninja

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start: Robolectric hosts the app; this does the host's part and prints what each job did. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val game = startGame(listOf("Ann Lee", "Bob", "Cy Young"))
        println("signed in, data: ${game.stored("data")}\nbeginning: ${game.stored("beginning")}")
        val page = Page(game)
        page.plugin.nextIntAdTime = 0 // as on a device, where the page asks long after the plugin is made
        // Each entry is an action, optionally followed by one argument after a space; the two
        // showIntAd calls show the 50 s gap, and "highscore lots" shows the number error.
        for (call in listOf("shareApp", "showIntAd", "showIntAd", "isVideoReady", "showVideoAd", "isVideoReady",
                "highscore 120", "updateScore 80", "isVideoReady", "controlDisable", "controlEnable", "highscore lots", "beginning")) {
            // Counts the ads logged before the call, so drop(ads) prints only those this call
            // showed.
            val ads = adsLog().size
            // When the entry has no space, the argument is the empty string.
            val answers = page.exec(call.substringBefore(" "), call.substringAfter(" ", ""))
            println("$call -> answer ${answers ?: "none"}, ads ${adsLog().drop(ads)}")
        }
        // The first activity the game started, which is the chooser from shareApp.
        println("started: " + shadowOf(game).nextStartedActivity)
        val me = storedUser("me")
        println("users/me: hscore ${me.getLong("hscore")}, score ${me.getLong("score")}, control ${me.getLong("control")}")
        println("login layout shown after \"close\": ${game.findViewById<android.view.View>(R.id.loginButton) != null}")
    }
}
