/*
 * Drives the live-now screen under Robolectric, once against LocalBackend and once against a
 * throwaway HTTP server. Each test starts from resetCloud, a started LocalBackend and a bare
 * Activity whose shadow queues started intents for nextBrowserUrl to pop. The first test has
 * goLive create 13 sessions, pages the list, opens a match and drives the player's WebViewClient,
 * found through RecordingShadowWebView.last. The second swaps the server's reply between refreshes
 * and restores LocalBackend.PORT_PROPERTY in finally.
 */
package com.talnetor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import com.talnetor.localbackend.LocalBackend
import java.awt.EventQueue
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, remembering the last WebView that was given a client, so a test can drive that client. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    @Implementation
    override fun setWebViewClient(client: WebViewClient?) {
        super.setWebViewClient(client)
        // Set after super stores the client, so last always names a shadow whose client is in
        // place; a later WebView that gets a client replaces it.
        last = this
    }

    companion object {
        /**
         * Never cleared, so read it right after the action that builds the wanted WebView.
         */
        var last: RecordingShadowWebView? = null
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class WatchLiveTest {
    /** The app runs its screens inside an activity (MainActivity), which is the context the player starts the browser from. */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        resetCloud()
        LocalBackend.start()
        // setup() runs create, start and resume, so the activity can start the intents its shadow
        // records.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun ComposeUiTest.tap(text: String) {
        // Scrolls to the first match before clicking, as it may lie outside the visible part of a
        // scrolling list.
        onAllNodesWithText(text).onFirst().performScrollTo().performClick()
        settle()
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }


    /**
     * Pops one started intent per call; a non-ACTION_VIEW intent is consumed too and gives null.
     */
    private fun nextBrowserUrl(): String? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** 13 streamers go live through the app's own session client, so the back end's list has two pages of 12. */
    private fun goLive(count: Int) {
        val auth = FirebaseAuth.getInstance()
        repeat(count) { index ->
            val email = "streamer$index@hall.example"
            // currentUser is read right after sign-up without waiting on the returned task, so
            // this depends on sign-up setting it at once.
            auth.signOut()
            auth.createUserWithEmailAndPassword(email, "cue4break")
            auth.currentUser!!.sendEmailVerification()
            FirebaseAuth.followVerificationLink(email)
            var done = false
            BilliardHutchLiveSessionClient().createSession(
                BilliardHutchLiveSessionRequest(playerOne = "Ana $index", playerTwo = "Ben $index", game = "9-ball", race = "7", table = "3")
            ) { session, error -> assertEquals(null, error); assertTrue(session != null); done = true }
            // Client work posted to the main looper runs only when it is idled; after 10 seconds
            // with no callback the loop stops and assertTrue fails.
            val deadline = System.currentTimeMillis() + 10_000
            while (!done && System.currentTimeMillis() < deadline) {
                Thread.sleep(5)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(done)
        }
    }

    @Test
    fun watchLiveListPagesAndPlaysInsideTheWatchHost() = runComposeUiTest {
        // 13 sessions at 12 a page: page 1 shows 12, page 2 the one left over.
        goLive(13)
        setAppContent { CompositionLocalProvider(LocalContext provides activity) { BilliardHutchLiveNowScreen() } }
        awaitText("PAGE 1 • 12 LIVE MATCHES", substring = true)
        onAllNodesWithText("TEST STREAM").fetchSemanticsNodes().let { assertEquals(12, it.size) }

        tap("▶")
        awaitText("PAGE 2 • 1 LIVE MATCH", substring = true)
        // Page 2 holds Ana 0, the first created, so the earliest session comes last.
        onNodeWithText("Ana 0  vs  Ben 0").assertExists()
        onNodeWithText("9-BALL  •  RACE TO 7  •  TABLE 3").assertExists()
        // Refreshing keeps the list on page 2.
        tap("REFRESH LIVE MATCHES")
        awaitText("PAGE 2 • 1 LIVE MATCH", substring = true)

        // This host composes on the AWT event thread, and a WebView may only be made on a thread with a Looper.
        EventQueue.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
        tap("WATCH NOW")
        onNodeWithText("Ana 0 vs Ben 0").assertExists()
        // The player's WebView is the last one given a client, so it is read right after the tap.
        val web = RecordingShadowWebView.last!!
        val watchUrl = web.lastLoadedUrl
        assertTrue(watchUrl.startsWith("https://cuehall.example/watch/"))
        val client = web.webViewClient
        // Links inside the watch host stay in the player; any other host goes to the browser.
        assertFalse(client.shouldOverrideUrlLoading(null, request("https://live.cuehall.example/next")))
        assertEquals(null, nextBrowserUrl())
        // xcuehall.example ends with the watch host's letters yet goes to the browser, so the host
        // check is not a bare suffix match.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://xcuehall.example/ad")))
        assertEquals("https://xcuehall.example/ad", nextBrowserUrl())

        // A page that fails to load offers the same address in the browser.
        client.onReceivedError(null, request(watchUrl), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
        })
        settle()
        onNodeWithText("OPEN LIVE MATCH IN BROWSER").performClick()
        // The browser gets the same address the WebView loaded and the error was reported for.
        assertEquals(watchUrl, nextBrowserUrl())

        onNodeWithText("Back").performClick()
        awaitText("PAGE 2 • 1 LIVE MATCH", substring = true)
    }

    @Test
    fun cardStatesNoticeAndLoadError() = runComposeUiTest {
        // A stand-in live-now service on its own port, so the list can carry what the back end never sends.
        var reply: Pair<Int, JSONObject> = 200 to JSONObject()
        // Port 0 lets the system choose a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // reply is read on each request, on the server's thread, so reassigning it changes the
        // next refresh; the length header counts bytes.
        server.createContext("/api/live-now") { exchange ->
            val bytes = reply.second.toString().toByteArray()
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Saved so finally can restore it; pointing the property here sends the screen's requests
        // to this server.
        val backendPort = System.getProperty(LocalBackend.PORT_PROPERTY)
        System.setProperty(LocalBackend.PORT_PROPERTY, server.address.port.toString())
        try {
            fun stream(title: String, testMode: Boolean = false, status: String = "active", official: Boolean = false, matchState: String = "") =
                JSONObject().put("playbackId", "pb-$title").put("watchUrl", "https://cuehall.example/watch/$title").put("title", title)
                    .put("testMode", testMode).put("status", status).put("official", official).put("matchState", matchState)
                    .put("officialLabel", if (official) "Spring Open" else "").put("scoreOne", 4).put("scoreTwo", 7)
            // Five entries but the header counts 4: the last, with no playbackId, is left out.
            reply = 200 to JSONObject().put("configured", true).put("page", 1).put("hasMore", false).put(
                "streams",
                JSONArray().put(stream("On air")).put(stream("Rehearsal", testMode = true)).put(stream("Over", status = "ended"))
                    .put(stream("Decided", official = true, matchState = "FINAL")).put(JSONObject().put("title", "No playback"))
            )
            setAppContent { BilliardHutchLiveNowScreen() }
            awaitText("PAGE 1 • 4 LIVE MATCHES", substring = true)
            // Decided shows both FINAL and its label in capitals; Rehearsal, as testMode, shows
            // TEST STREAM.
            listOf("● LIVE", "TEST STREAM", "ENDED", "FINAL", "SPRING OPEN").forEach { onNodeWithText(it).assertExists() }
            onNodeWithText("◀").assertDoesNotExist()

            // configured false brings up the not-activated notice rather than an empty list.
            reply = 200 to JSONObject().put("configured", false).put("streams", JSONArray())
            tap("REFRESH LIVE MATCHES")
            awaitText("DIRECT LIVE VIDEO IS NOT ACTIVATED YET", substring = true)

            // A 503's error text reaches the screen under the load-failed heading.
            reply = 503 to JSONObject().put("error", "Live video provider is down.")
            tap("REFRESH LIVE MATCHES")
            awaitText("LIVE TV COULD NOT LOAD", substring = true)
            onNodeWithText("Live video provider is down.").assertExists()
        } finally {
            System.setProperty(LocalBackend.PORT_PROPERTY, backendPort)
            server.stop(0)
        }
    }
}
