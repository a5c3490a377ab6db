/*
 * Robolectric tests that play the host's part around the app: they answer the sign-in screen with
 * an intent carrying an idToken JSON, seed the users collection and check what LoginPage,
 * MainActivity and ToastPlugin do. startGame chains these steps, storing players, signing in
 * through LoginPage and opening MainActivity with the very intent LoginPage started. Page then
 * drives ToastPlugin through the activity's Cordova PluginManager and reads its answers off the
 * native-to-JS queue, reached by reflection. The auth user, the document store and
 * Constants.isRewardLoaded live for the whole process, so clear resets them before each test, and
 * idle must run after any step whose work is posted to the main looper.
 */
package com.brinerio.runnerninja

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.brinerio.BrineRio
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.NativeToJsMessageQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// The host's part around the app, for the tests and the start example.

/** The sign-in screen's answer for a chosen account. */
fun account(uid: String, name: String) = Intent().putExtra("idToken",
        JSONObject(mapOf("sub" to uid, "name" to name, "email" to "$uid@example.com")).toString())

fun users() = FirebaseFirestore.getInstance().collection("users")

/**
 * Matches on the document's "id" field, not its key; single() throws unless exactly one document
 * matches, and result!! needs the returned task to be complete already.
 */
fun storedUser(id: String) = users().whereEqualTo("id", id).get().result!!.documents.single()

/**
 * Runs the work queued on the main looper, such as ad loads and broadcast delivery; without it
 * those never happen inside a test.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The ad classes log one message under "Ads" per show call, so the list length counts show
 * attempts.
 */
fun adsLog() = ShadowLog.getLogsForTag("Ads").map { it.msg }

/**
 * Reads the app's private preference file "runnerNinja"; a missing key gives null.
 */
fun Context.stored(key: String) = getSharedPreferences("runnerNinja", Context.MODE_PRIVATE).getString(key, null)

/**
 * appView is a protected field of CordovaActivity, so the test reads it by reflection from outside
 * the class.
 */
fun webViewOf(game: MainActivity) =
        CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(game) as CordovaWebView

/** Launches LoginPage, taps the button and answers the sign-in screen with [answer]. */
fun signIn(answer: Intent?): LoginPage {
    // setup() takes the activity through create, start, resume and visible, as a launch would.
    val page = Robolectric.buildActivity(LoginPage::class.java).setup().get()
    page.findViewById<View>(R.id.loginButton)!!.performClick()
    // LoginPage is expected to start sign-in with request code 1234, which receiveResult sends
    // back together with the answer.
    val started = shadowOf(page).nextStartedActivityForResult
    assertEquals(1234, started.requestCode)
    // RESULT_OK is sent even for a failing answer; a null answer, or one without a usable idToken,
    // is what makes sign-in fail.
    shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, answer)
    idle()
    return page
}

/** Stores player "me" (hscore 9, control 0) beside [others], signs "me" in and opens MainActivity as LoginPage does. */
fun startGame(others: List<String> = listOf("Ann Lee", "Bob")): MainActivity {
    // The document key equals the id field because storedUser searches by that field; hscore 9 and
    // control 0 are what later tests read back.
    users().document("me").set(LoginPage.User("me", "Me Too", "me@example.com", 2, 9, ArrayList(), 0))
    // Others become p0, p1 and so on, with hscore i + 3 (Ann Lee 3, Bob 4) and control 1.
    others.forEachIndexed { i, name -> users().document("p$i").set(LoginPage.User("p$i", name, "", 0, i + 3L, ArrayList(), 1)) }
    // Taking the intent LoginPage started, instead of building one, keeps whatever extras
    // LoginPage hands to MainActivity.
    val opened = shadowOf(signIn(account("me", "Me Too"))).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
}

/** The game page's side of Cordova: calls through MainActivity's PluginManager, answers off its queue. */
class Page(val game: MainActivity = startGame()) {
    private val webView = webViewOf(game)
    /**
     * The queue is a private field of CordovaWebViewImpl; plugin answers collect there because no
     * page takes them.
     */
    private val queue = CordovaWebViewImpl::class.java.getDeclaredField("nativeToJsMessageQueue")
            .apply { isAccessible = true }.get(webView) as NativeToJsMessageQueue
    /**
     * Looked up on every access through the same PluginManager that exec uses, so tests change the
     * fields of the live plugin.
     */
    val plugin get() = webView.pluginManager.getPlugin("ToastPlugin") as ToastPlugin

    init {
        queue.setBridgeMode(0) // as cordova.js does: answers stay queued for the page
    }

    /** Calls [action] as cordova.exec does; returns the answers as "<status> <callback id> <payload>". */
    fun exec(action: String, argument: Any = ""): String? {
        // Passing the action as the callback id makes each answer name its call; the argument
        // travels as a one-element JSON array, as cordova.exec sends it.
        webView.pluginManager.exec("ToastPlugin", action, action, JSONArray(listOf(argument)).toString())
        idle()
        // popAndEncode gives null when nothing is queued, else "<length> <message>" per message;
        // cutting at the first space turns "21 S01 showVideoAd sdone" into "S01 showVideoAd
        // sdone", where S means success, 0 no kept callback, 1 status OK and s a string payload.
        return queue.popAndEncode(false)?.substringAfter(' ')
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Runs before every test, because these singletons outlive a test and one test's sign-in or
     * writes would otherwise leak into the next.
     */
    @Before
    fun clear() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().clearPersistence()
        Constants.isRewardLoaded = false
    }

    private fun assertShown(page: Activity, shown: Int, hidden: Int) {
        assertEquals(View.VISIBLE, page.findViewById<View>(shown)!!.visibility)
        assertEquals(View.GONE, page.findViewById<View>(hidden)!!.visibility)
    }

    /**
     * Signing in must end with MainActivity as the next started activity and LoginPage finishing.
     */
    private fun assertOpensGame(page: LoginPage) {
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    // LoginPage

    @Test
    fun newPlayerIsStoredAndOpensTheGame() {
        // A first sign-in is expected to store the player with control 1 and zero scores, both in
        // preferences under "data" and in the users collection.
        val page = signIn(account("u1", "Ann Lee"))
        assertEquals("""{"control":1,"id":"u1","name":"Ann Lee","email":"u1@example.com","score":0,"hscore":0,"friends":[]}""",
                page.stored("data"))
        assertEquals("u1@example.com", storedUser("u1").getString("email"))
        assertOpensGame(page)
    }

    @Test
    fun returningPlayerKeepsScoresAndLosesFriends() {
        // The preference copy keeps the stored scores, control and friend list, while the users
        // document is expected to end with an empty friend list.
        users().document("u1").set(LoginPage.User("u1", "Ann Lee", "a@b.c", 4, 9, arrayListOf("u2"), 0))
        val page = signIn(account("u1", "Ann Lee"))
        assertEquals("""{"control":0,"id":"u1","name":"Ann Lee","email":"a@b.c","score":4,"hscore":9,"friends":["u2"]}""",
                page.stored("data"))
        assertEquals(0, storedUser("u1").toObject(LoginPage.User::class.java)!!.friends.size)
        assertOpensGame(page)
    }

    @Test
    fun signedInPlayerSkipsTheButton() {
        // Signing in before launch makes LoginPage skip the button: progress shows, and the user
        // document takes the account's name "Ann".
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account("u1", "Ann").getStringExtra("idToken"), null))
        val page = Robolectric.buildActivity(LoginPage::class.java).setup().get()
        assertShown(page, R.id.progress, R.id.loginButton)
        assertEquals("Ann", storedUser("u1").getString("name"))
        assertOpensGame(page)
    }

    @Test
    fun failedSignInBringsTheButtonBack() {
        // A null answer fails at sign-in with code 12501; a token that is not JSON passes sign-in
        // but fails the auth step as malformed. Both must bring the button back, toast the reason
        // and keep LoginPage open.
        for ((answer, message) in listOf(null to "12501", Intent().putExtra("idToken", "expired") to "malformed")) {
            val page = signIn(answer)
            assertShown(page, R.id.loginButton, R.id.progress)
            assertTrue(ShadowToast.getTextOfLatestToast().contains(message))
            assertFalse(page.isFinishing)
        }
    }

    // MainActivity

    @Test
    fun startStoresFriendsAndShowsTheLoginLayoutOverThePage() {
        // The 22 others get hscores 3 to 24. With "me" stored first, the 20 documents read are me
        // plus p0 to p18, so after dropping me the friends run from Ann at 3 to the last Player at
        // 21, each name cut to its first word; highest 9 and control 0 come from me.
        val game = startGame(listOf("Ann Lee", "Bob") + (1..20).map { "Player $it" })
        val beginning = game.stored("beginning")!! // 20 documents read, "me" left out
        assertTrue(beginning.startsWith("""{"highest":9,"friends":[{"name":"Ann","score":3},{"name":"Bob","score":4},{"name":"Player","score":5}"""))
        assertTrue(beginning.endsWith("""{"name":"Player","score":21}],"control":0}"""))
        // The Cordova page must load from the packaged www/index.html asset.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webViewOf(game).view as WebView).lastLoadedUrl)
        assertTrue(game.findViewById<View>(R.id.loginButton)!!.isShown)
    }

    @Test
    fun pluginMessagesShowAdsAndClose() {
        val game = startGame()
        // The messages are sent as ToastPlugin would send them, and idle delivers them. Each ad
        // shows once, and close removes the login layout while the web view stays attached.
        for (message in listOf("showIntAd", "showVideoAd", "close")) BrineRio.sendBroadcast(game, message)
        idle()
        assertEquals(listOf("interstitial shown", "rewarded video shown"), adsLog())
        assertNull(game.findViewById(R.id.loginButton))
        assertTrue(webViewOf(game).view.isAttachedToWindow)
    }

    @Test
    fun rewardedVideoStateFollowsTheAd() {
        val game = startGame()
        // Setting up the activity is expected to leave a rewarded video loaded.
        assertTrue(Constants.isRewardLoaded)
        // Closing or completing the video clears the flag, and the reload posted to the main
        // looper sets it again once idle runs.
        for (closing in listOf(game::onRewardedVideoAdClosed, game::onRewardedVideoCompleted)) {
            closing()
            assertFalse(Constants.isRewardLoaded)
            idle() // the next video loads
            assertTrue(Constants.isRewardLoaded)
        }
        // The flag is forced on first so the change shows; a failed load or leaving the app must
        // clear it and keep it clear after idle.
        for (losing in listOf({ game.onRewardedVideoAdFailedToLoad(3) }, game::onRewardedVideoAdLeftApplication)) {
            Constants.isRewardLoaded = true
            losing()
            idle()
            assertFalse(Constants.isRewardLoaded)
        }
    }

    // ToastPlugin, called as the page calls it

    @Test
    fun shareAppOpensAChooserAndUnknownActionsAreInvalid() {
        val page = Page()
        // shareApp answers nothing and starts a chooser whose inner intent carries the store link
        // as text.
        assertNull(page.exec("shareApp"))
        val chooser = shadowOf(page.game).nextStartedActivity
        assertEquals("Share this game", chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("http://play.google.com/store/apps/details?id=com.brinerio.runnerninja",
                chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // An unknown action fails with status 7, Cordova's invalid action, with the message as
        // payload.
        assertEquals("F07 fly sInvalid action", page.exec("fly"))
    }

    @Test
    fun showIntAdAtMostOnceEvery50Seconds() {
        val page = Page()
        page.plugin.nextIntAdTime = System.currentTimeMillis() - 1 // the plugin has been up a while
        page.exec("showIntAd")
        // This call falls inside the 50 s gap, so only one show is logged.
        page.exec("showIntAd")
        assertEquals(1, adsLog().size)
        page.plugin.nextIntAdTime -= 50_001 // 50 s pass
        page.exec("showIntAd")
        assertEquals(listOf("interstitial shown", "interstitial shown"), adsLog())
    }

    @Test
    fun showVideoAdAnswersDoneAndBlocksVideosUntilUpdateScore() {
        val page = Page()
        // A shown video answers "done"; after that isVideoReady stays false until updateScore,
        // which makes it report ready again.
        assertEquals("S01 showVideoAd sdone", page.exec("showVideoAd"))
        assertEquals(listOf("rewarded video shown"), adsLog())
        assertEquals("S01 isVideoReady sfalse", page.exec("isVideoReady"))
        page.exec("updateScore", 5)
        assertEquals("S01 isVideoReady strue", page.exec("isVideoReady"))
    }

    @Test
    fun isVideoReadyTellsTheRewardedVideoState() {
        val page = Page()
        assertEquals("S01 isVideoReady strue", page.exec("isVideoReady"))
        // A failed load reported through MainActivity must turn the answer to false.
        page.game.onRewardedVideoAdFailedToLoad(0)
        assertEquals("S01 isVideoReady sfalse", page.exec("isVideoReady"))
    }

    @Test
    fun beginningAnswersTheStoredFriendsAndCloses() {
        val page = Page()
        // beginning answers the preference JSON unchanged and removes the login layout; once the
        // key is gone it answers an empty object.
        assertEquals("S01 beginning s" + page.game.stored("beginning"), page.exec("beginning"))
        assertNull(page.game.findViewById(R.id.loginButton))
        page.game.getSharedPreferences("runnerNinja", Context.MODE_PRIVATE).edit().remove("beginning").commit()
        assertEquals("S01 beginning s{}", page.exec("beginning"))
    }

    @Test
    fun firestoreWritesAnswerYesAndANonNumberIsAnError() {
        val page = Page()
        // Each write gets "42": highscore sets hscore and updateScore sets score to 42, while
        // controlDisable sets control to 0 whatever it is given.
        for ((call, field) in listOf("highscore" to "hscore", "updateScore" to "score", "controlDisable" to "control")) {
            assertEquals("S01 $call sYes", page.exec(call, "42"))
            assertEquals(if (field == "control") 0L else 42L, storedUser("me").getLong(field))
        }
        assertEquals("S01 controlEnable sYes", page.exec("controlEnable"))
        assertEquals(1L, storedUser("me").getLong("control"))
        // A non-numeric argument fails with status 9, error, carrying the number parser's message.
        assertEquals("F09 highscore sFor input string: \"lots\"", page.exec("highscore", "lots"))
    }
}
