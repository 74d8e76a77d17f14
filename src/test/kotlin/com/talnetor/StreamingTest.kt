/*
 * Tests the direct stream screen and the process-wide streaming session manager against the local
 * back end, with camera and microphone granted in setUp. One test covers how GO LIVE is gated by
 * camera permission and a confirmed e-mail. Another drives the manager's engine without UI to
 * check that it survives a detached screen and is released only when idle. Two more go live with a
 * linked match and check the back end's live-now list, one of them with a start that is cancelled
 * mid-flight and cleaned up later. tearDown stops and releases the engine after each test because
 * the manager keeps it across tests.
 */
package com.talnetor

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.talnetor.localbackend.LocalBackend
import org.json.JSONObject
import java.net.URL

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    @Before
    fun setUp() {
        resetCloud()
        LocalBackend.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /** The manager outlives a test like it outlives a screen: stop and release what a test left. */
    @After
    fun tearDown() {
        // The order matters: the stream is stopped and the session cleared first, because
        // releaseIfIdle only frees an idle engine.
        BilliardHutchStreamingSessionManager.engine(RuntimeEnvironment.getApplication()).stopStream()
        BilliardHutchStreamingSessionManager.activeSession = null
        BilliardHutchStreamingSessionManager.releaseIfIdle()
        // Runs the callbacks that stop and release posted to the main looper, so none of them
        // reach the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** GO LIVE asks for a missing permission, then needs a confirmed e-mail (Account Setup panel). */
    @Test
    fun goLiveNeedsPermissionAndConfirmedEmail() = runComposeUiTest {
        // Creating the account signs it in with an unconfirmed e-mail, which is the state the
        // account gate checks.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cue@example.com", "chalk1234")
        // Held in Compose state so that the camera request callback can grant it and recompose the
        // screen; cameraRequests counts those calls.
        var cameraGranted by mutableStateOf(false)
        var cameraRequests = 0
        setAppContent {
            ProfessionalDirectStreamScreen(
                microphonePermissionGranted = true,
                cameraPermissionGranted = cameraGranted,
                onRequestMicrophonePermission = {},
                onRequestCameraPermission = { cameraRequests++; cameraGranted = true },
                onOpenAdvancedStudio = {},
                initialMatchLink = null
            )
        }
        onNode(hasSetTextAction() and hasText("Player one")).performTextInput("Ana")
        onNode(hasSetTextAction() and hasText("Player two")).performTextInput("Ben")
        onNodeWithText("LANDSCAPE").performScrollTo().performClick()
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        settle()
        // The first GO LIVE only requests the missing permission and does not go further.
        assertEquals(1, cameraRequests)

        // With the camera now granted, the next blocker is the unconfirmed e-mail.
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        settle()
        onNodeWithText("ACCOUNT SETUP").assertExists()
        onNodeWithText("SEND VERIFICATION").performScrollTo().performClick()
        settle()
        onNodeWithText("Verification email sent", substring = true).assertExists()
        assertTrue(FirebaseAuth.followVerificationLink("cue@example.com"))
        onNodeWithText("REFRESH").performScrollTo().performClick()
        settle()
        // Refreshing picks up the confirmed address and closes the panel, but does not start a
        // stream by itself.
        onNodeWithText("ACCOUNT SETUP").assertDoesNotExist()
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)
    }

    /** The manager keeps a live engine past the screen and releases it only when idle and detached. */
    @Test
    fun sessionManagerKeepsStreamUntilIdleAndDetached() {
        val context = RuntimeEnvironment.getApplication()
        // The manager hands out one engine per process until that engine is released.
        val engine = BilliardHutchStreamingSessionManager.engine(context)
        val statuses = mutableListOf<String>()
        val callbacks = BilliardHutchStreamingSessionManager.UiCallbacks(onStatusChanged = { statuses += it })
        BilliardHutchStreamingSessionManager.attachUi(callbacks)
        engine.setStreamOrientation(landscape = true)
        engine.startStream("rtmp://ingest.example/live/key-1")
        // Status changes arrive on the main looper, so it is idled before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BilliardHutchStreamingSessionManager.isStreaming)
        assertEquals(BilliardHutchStreamPhase.LIVE, BilliardHutchStreamingSessionManager.phase)
        // 1280x720 follows from the landscape orientation set before the start.
        assertEquals("Live • Audio protected • 1280x720 landscape", statuses.last())

        // Detaching the UI while live must not release the engine.
        UiCallbacksDisposable(callbacks, context).dispose()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(engine, BilliardHutchStreamingSessionManager.engine(context))

        engine.stopStream()
        // Stopped and detached, the engine is now idle, so releaseIfIdle frees it and the next
        // engine() call makes a new one.
        BilliardHutchStreamingSessionManager.releaseIfIdle()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)
        assertNotSame(engine, BilliardHutchStreamingSessionManager.engine(context))
    }

    /** A match linked from MY MATCH goes live as a back-end session carrying the match; STOP ends both. */
    @Test
    fun goLiveWithLinkedMatchThenStop() = runComposeUiTest {
        signInVerified("ana@example.com")
        setAppContent {
            ProfessionalDirectStreamScreen(true, true, {}, {}, {}, initialMatchLink = leagueMatch)
        }
        onNodeWithText("Ana Cue vs Ben Rack").assertExists()
        // Portrait gives the 720x1280 status checked below.
        onNodeWithText("PORTRAIT").performScrollTo().performClick()
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        // Back-end replies arrive on other threads, so a single settle() is not enough.
        settleUntil { onAllNodesWithText("STOP STREAM").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Live • Audio protected • 720x1280 portrait").assertExists()
        assertTrue(BilliardHutchStreamingSessionManager.isStreaming)
        val stream = liveNow().getJSONObject(0)
        // The back-end session carries the linked match: the source, the ids, player one's name
        // and the race, all read back as strings.
        assertEquals(listOf("league", "L-7", "M-3", "Ana Cue", "9"), listOf("source", "sourceId", "matchId", "playerOne", "race").map(stream::getString))

        onNodeWithText("STOP STREAM").performScrollTo().performClick()
        settleUntil { onAllNodesWithText("Live session ended.").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)
        // Stopping ends the back-end session as well, which leaves the live list empty.
        assertEquals(0, liveNow().length())
    }

    /** CANCEL during start drops the late reply; the session it made is closed once after the next sign-in. */
    @Test
    fun cancelledStartDropsLateReplyAndRecoveryClosesIt() = runComposeUiTest {
        signInVerified("ana@example.com")
        setAppContent { ProfessionalDirectStreamScreen(true, true, {}, {}, {}, initialMatchLink = leagueMatch) }
        onNodeWithText("LANDSCAPE").performScrollTo().performClick()
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        // Tapped before the start reply returns, so the back end still creates a session the
        // screen no longer wants.
        onNodeWithText("CANCEL START").performScrollTo().performClick()
        // Waits until that late session exists on the back end and is reported as recoverable.
        settleUntil { liveNow().length() == 1 && BilliardHutchLiveSessionClient().recoverSession() != null }
        settle()
        onNodeWithText("Start cancelled.").assertExists()
        onNodeWithText("GO LIVE").assertExists()
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)

        // Cleanup is skipped while this process is still streaming.
        assertFalse(BilliardHutchLiveRecoveryPolicy.shouldAttemptCleanup(alreadyAttempted = false, isStreamingInThisProcess = true, hasSignedInUser = true))
        // Cleanup is also skipped once an attempt has been made, so it runs at most once.
        assertFalse(BilliardHutchLiveRecoveryPolicy.shouldAttemptCleanup(alreadyAttempted = true, isStreamingInThisProcess = false, hasSignedInUser = true))
        // Cleanup runs only when no attempt has been made, nothing is streaming here and a user is
        // signed in.
        assertTrue(BilliardHutchLiveRecoveryPolicy.shouldAttemptCleanup(alreadyAttempted = false, isStreamingInThisProcess = false, hasSignedInUser = true))
        // A non-null sentinel, so that null can mean the callback reported success.
        var cleanupError: String? = "pending"
        BilliardHutchLiveSessionClient().endRecoveredSession { cleanupError = it }
        settleUntil { cleanupError != "pending" }
        assertEquals(null, cleanupError)
        assertEquals(0, liveNow().length())
        assertEquals(null, BilliardHutchLiveSessionClient().recoverSession())
    }

    /**
     * The linked match used by both go-live tests; its source, ids and names are checked against
     * the back end's live record.
     */
    private val leagueMatch = BilliardHutchLiveMatchLink(
        source = "league", sourceId = "L-7", matchId = "M-3", playerOneId = "P1", playerTwoId = "P2",
        playerOneName = "Ana Cue", playerTwoName = "Ben Rack", game = "8-Ball", raceTo = 9,
        tableName = "Table 4", venue = "Hutch Hall", roundLabel = "Week 2"
    )

    /**
     * Creates and signs in the account, confirms its e-mail, then reloads so that currentUser sees
     * the confirmed state.
     */
    private fun signInVerified(email: String) {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "chalk1234")
        auth.currentUser.sendEmailVerification()
        assertTrue(FirebaseAuth.followVerificationLink(email))
        auth.currentUser.reload()
    }

    /**
     * A blocking GET on the test thread, parsed for the streams array of the back end's live list.
     */
    private fun liveNow() = JSONObject(URL("https://live-scores.example/api/live-now").readText()).getJSONArray("streams")

    /** The back end answers on its own threads; its replies land on the main looper. */
    private fun androidx.compose.ui.test.ComposeUiTest.settleUntil(condition: () -> Boolean) {
        // Up to 200 rounds of settling and then sleeping 25 ms, which gives at least 5 seconds
        // before the check fails.
        repeat(200) {
            settle()
            if (condition()) return
            Thread.sleep(25)
        }
        // The failure message includes the semantics tree, so the screen's state at timeout can be
        // read.
        throw AssertionError("Condition not met: " + onRoot().printToString())
    }
}
