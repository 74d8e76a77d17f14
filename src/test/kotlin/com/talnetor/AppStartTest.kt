/*
 * End-to-end start tests under Robolectric and the local back end. They cover sign-up to home,
 * every home destination and its back bar, table launch URIs, closing a session left open, the
 * privacy link's view intent, and GO LIVE with permissions. completeMember leaves a confirmed,
 * signed-in account with a profile, so the tests that call it start at home.
 */
package com.talnetor

import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: MainActivity under the host, the front door, the launch URI and HOME's destinations. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Every test starts from an emptied cloud, so accounts made in one test do not exist in the
     * next.
     */
    @Before fun setUp() = resetCloud()

    /**
     * After following the verification link it signs out and back in, then saves a profile,
     * leaving a complete member signed in.
     */
    private fun completeMember(email: String) {
        val repository = BilliardHutchCloudRepository()
        repository.createAccount(email, "cue4break") {}
        FirebaseAuth.followVerificationLink(email)
        repository.signOut()
        repository.signIn(email, "cue4break") {}
        repository.saveMyPlayerProfile(CloudPlayerProfileInput("Ed Stone", "Dallas", "TX", "US")) {}
    }

    private fun ComposeUiTest.steps(vararg steps: String) = steps.forEach { playStep(it) }

    @Test
    fun newMemberSignsUpConfirmsAndReachesHome() = runComposeUiTest {
        startApp()
        steps(
            "tap:JOIN FREE", "type:Email=ana@hall.example", "type:Password=cue4break", "tap:CREATE ACCOUNT",
            "verify:ana@hall.example", "tap:I CONFIRMED MY EMAIL",
            "type:First name=Ana", "type:Last name=Cruz", "type:City=Austin", "type:State / region=TX", "type:Country code (e.g. US)=us", "tap:SAVE & GET MY PLAYER ID",
            "tap:ENTER BILLIARDHUTCH"
        )
        onNodeWithText("MY MATCH").assertExists()
        onNodeWithText("ACCOUNT & PRIVACY").assertExists()
    }

    @Test
    fun returningMemberGoesStraightHomeAndEachDestinationOpensAndComesBack() = runComposeUiTest {
        completeMember("ed@hall.example")
        startApp()
        val sections = listOf(
            "MY MATCH" to "MY MATCH", "GO LIVE" to "QUICK STREAM", "TOURNAMENTS" to "TOURNAMENTS",
            "MY PLAYER ID & PROFILE" to "PLAYER & TEAM CENTER", "WATCH LIVE" to "BILLIARDHUTCH LIVE TV",
            "REAL 8-BALL LEAGUE" to "REAL 8-BALL LEAGUE", "RULEBOOK" to "REAL 8-BALL RULEBOOK",
            "PRO TOUR" to "BILLIARDHUTCH PRO TOUR", "JUNIORS" to "BILLIARDHUTCH JUNIORS",
            "HUTCHBALL PRACTICE" to "HUTCHBALL PRACTICE", "CREATOR NETWORK" to "CREATOR NETWORK",
            "ACCOUNT & PRIVACY" to "ACCOUNT & PRIVACY"
        )
        // Each entry is tapped and its title checked in the back bar, and back must return to home
        // before the next entry is tried.
        sections.forEach { (entry, title) ->
            playStep("tap:$entry")
            onNodeWithText("← BACK  •  $title").assertExists()
            playStep("back")
            onNodeWithText("GO LIVE").assertExists()
        }
    }

    @Test
    fun smartTableLaunchUriOpensSmartTableAboveHomeAndBadUriOpensHome() {
        completeMember("cy@hall.example")
        // Two separate hosts run in turn against the same member.
        runComposeUiTest {
            // A well-formed table code opens the smart table above home, so back lands on home; a
            // malformed code opens home directly.
            startApp("billiardhutch://table/TABLE-CODE-0001")
            onNodeWithText("← BACK  •  SMART TABLE").assertExists()
            playStep("back")
            onNodeWithText("GO LIVE").assertExists()
        }
        runComposeUiTest {
            startApp("billiardhutch://table/bad")
            onNodeWithText("GO LIVE").assertExists()
        }
    }

    @Test
    fun sessionLeftOpenIsClosedOnceAfterTheNextSignIn() = runComposeUiTest {
        completeMember("di@hall.example")
        com.talnetor.localbackend.LocalBackend.start()
        var created: BilliardHutchLiveSession? = null
        // The session is created directly through the client, and then the user signs out, leaving
        // it open with no screen to end it.
        BilliardHutchLiveSessionClient().createSession(BilliardHutchLiveSessionRequest(playerOne = "Di", playerTwo = "Ed")) { session, _ ->
            created = session
        }
        // Polls up to 100 times, 20 ms apart, for the asynchronous reply.
        repeat(100) { if (created == null) { settle(); Thread.sleep(20) } }
        assertNotNull(created)
        FirebaseAuth.getInstance().signOut()

        startApp()
        assertEquals(1, liveNowCount())
        FirebaseAuth.getInstance().signInWithEmailAndPassword("di@hall.example", "cue4break")
        // Waits, again for up to 100 polls, until the next sign-in closes the left-over session;
        // the count must reach exactly zero.
        repeat(100) { if (liveNowCount() != 0) { settle(); Thread.sleep(20) } }
        assertEquals(0, liveNowCount())
    }

    @Test
    fun privacyPolicyLinkStartsItsViewIntent() = runComposeUiTest {
        completeMember("fay@hall.example")
        startApp()
        steps("tap:ACCOUNT & PRIVACY", "tap:OPEN PRIVACY POLICY")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://cueroom.example/privacy.html", started.dataString)
    }

    @Test
    fun quickStreamGoesLiveOnceTheUserAllowsCameraAndMicrophone() = runComposeUiTest {
        completeMember("gus@hall.example")
        startApp()
        // The first GO LIVE opens the quick stream screen; the second tries to start and stops at
        // the missing camera permission.
        steps("tap:GO LIVE", "type:Player one=Gus", "type:Player two=Hal", "tap:LANDSCAPE", "tap:GO LIVE")
        onNodeWithText("Camera permission is required to go live.").assertExists()
        // Both permissions are granted before GO LIVE is tried again, and STOP STREAM must then
        // end the session with the success message.
        steps("grant:CAMERA", "grant:RECORD_AUDIO", "tap:GO LIVE", "tap:GO LIVE", "tap:STOP STREAM")
        onNodeWithText("Live session ended.").assertExists()
    }

    /**
     * Counts the streams that the local back end currently lists as live.
     */
    private fun liveNowCount() =
        JSONObject(URL("https://live-scores.example/api/live-now").readText()).getJSONArray("streams").length()
}
