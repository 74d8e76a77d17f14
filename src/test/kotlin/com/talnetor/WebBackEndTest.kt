/*
 * Checks that five clients, run against LocalBackend under Robolectric, hand each refusal to their
 * caller as a message string. Every test starts from resetCloud and a started back end, then seeds
 * Firestore documents or system properties directly and signs in through signIn. awaitPair packs
 * two-argument callbacks into a Pair so await can wait on them.
 */
package com.talnetor

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.talnetor.localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The five web clients against the local back-end replacement: the error paths they check. */
@RunWith(RobolectricTestRunner::class)
class WebBackEndTest {
    /**
     * Taken when the test instance is built, which is before setUp calls resetCloud.
     */
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun setUp() {
        resetCloud()
        LocalBackend.start()
    }

    @Test
    fun liveSessionEndRefusedForAnotherUserReachesCaller() {
        signIn("streamer@hall.example")
        auth.currentUser!!.sendEmailVerification()
        FirebaseAuth.followVerificationLink("streamer@hall.example")
        val client = BilliardHutchLiveSessionClient()
        val created = awaitPair<BilliardHutchLiveSession?, String?> { done ->
            client.createSession(BilliardHutchLiveSessionRequest(playerOne = "Ana Cue", playerTwo = "Ben Rail"), done)
        }
        val session = created.first!!
        assertTrue(session.ingestServer.startsWith("rtmp://127.0.0.1"))

        // A second account ending the first one's session gets the back end's refusal, its code
        // appended in parentheses.
        auth.signOut()
        signIn("other@hall.example")
        val error = await<String?> { done -> client.endSession(session, done) }
        assertEquals("Only the streamer can end this live session. (code: PERMISSION_DENIED)", error)
    }

    @Test
    fun liveNowErrorBodyReachesCaller() {
        // The base path /v0 survives: the message names /v0/api/live-now, so the client appends
        // /api/live-now to the whole base URL.
        val result = awaitPair<BilliardHutchLiveNowResult?, String?> { done ->
            BilliardHutchLiveNowClient("https://live-scores.example/v0").loadLiveStreams(onComplete = done)
        }
        assertNull(result.first)
        assertEquals("No BilliardHutch endpoint at /v0/api/live-now.", result.second)
    }

    @Test
    fun smartTableUnknownAndRevokedCodesAreRefused() {
        val client = BilliardHutchSmartTableClient()
        val unknown = awaitPair<BilliardHutchResolvedTable?, String?> { done ->
            client.resolve(BilliardHutchSmartTableLink("UnknownLocator2345678"), done)
        }
        assertEquals("BilliardHutch table code is not registered.", unknown.second)

        // An inactive locator is found but refused, with a message different from an unregistered
        // code.
        FirebaseFirestore.getInstance().collection("smartTableLocators").document("RevokedLocator2345678").set(
            mapOf(
                "publicLocator" to "RevokedLocator2345678", "leagueId" to "L1", "venueId" to "V1",
                "venueName" to "Cue Hall", "tableId" to "TBL-1", "tableDisplayName" to "Table 1", "active" to false,
            ),
        )
        val revoked = awaitPair<BilliardHutchResolvedTable?, String?> { done ->
            client.resolve(BilliardHutchSmartTableLink("RevokedLocator2345678"), done)
        }
        assertEquals("BilliardHutch table is not active.", revoked.second)
    }

    @Test
    fun analyticsRefusesUsersWhoAreNotAdmins() {
        System.setProperty("talnetor.analytics.admins", "admin@hall.example")
        signIn("player@hall.example")
        val client = BilliardHutchAnalyticsSummaryClient()
        assertFalse(await { done -> client.checkAccess(done) })
        val summary = awaitPair<HutchLabAnalyticsSummary?, String?> { done -> client.loadSummary(7, done) }
        assertEquals("HUTCH LAB ANALYTICS IS FOR ANALYTICS ADMINS ONLY", summary.second)
    }

    @Test
    fun officialResultRefusedForNonDirector() {
        // directorUids holds only another uid, so the signed-in player is no director of T1.
        FirebaseFirestore.getInstance().collection("tournaments").document("T1")
            .set(mapOf("name" to "Open", "directorUids" to listOf("someone-else")))
        signIn("player@hall.example")
        val result = awaitPair<TournamentOfficialResultSyncReceipt?, String?> { done ->
            TournamentOfficialResultSyncClient().process("T1", "M1", done)
        }
        assertEquals("TOURNAMENT DIRECTOR REQUIRED", result.second)
    }

    private fun signIn(email: String) {
        // Creating the account is all signIn does; its task is not awaited.
        auth.createUserWithEmailAndPassword(email, "cue4break")
    }

    private fun <A, B> awaitPair(start: ((A, B) -> Unit) -> Unit): Pair<A, B> =
        await { done -> start { a, b -> done(a to b) } }

    /** Runs what the clients post to the main looper until the callback has been called. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // Stays null until the callback runs; a callback called inside start skips the loop, and a
        // timeout makes result!! throw NullPointerException.
        var result: Result<T>? = null
        start { result = Result.success(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!.getOrThrow()
    }
}
