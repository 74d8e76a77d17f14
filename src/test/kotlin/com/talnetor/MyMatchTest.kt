/*
 * Robolectric UI and unit tests for the my-match screen, its next-match ranking and the player
 * update rules of CloudMyMatchRepository. The UI tests sign a player up and seed an assignment
 * with the shared helpers before setting the screen, then settle before asserting on its text.
 * Writes are checked by reading the matchUpdates collection directly.
 */
package com.talnetor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MyMatchTest {
    @Before fun setUp() = resetCloud()

    /**
     * Matches any node whose text value is wholly three two-digit groups such as 01:59:59.
     * Regex.matches needs the entire string to fit, so a countdown embedded in longer text would
     * not match.
     */
    private val countdown = SemanticsMatcher("an HH:MM:SS countdown") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d:\\d\\d").matches(it.text) }
    }

    @Test
    fun showsMyNextMatchWithCountdownAndDetails() = runComposeUiTest {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        // 2 * 3_600_000L places the match 7_200_000 ms, two hours, ahead, so the countdown has a
        // future time to count toward.
        seedTournamentMatch(player.playerId!!, scheduledAtMillis = System.currentTimeMillis() + 2 * 3_600_000L)
        setAppContent { CloudMyMatchScreen(onBack = {}, onGoLive = {}) }
        settle()
        // The seed stores Table 7 and the player names in mixed case, but the screen's text is
        // matched here in upper case.
        onNodeWithText("TABLE 7").assertExists()
        onNodeWithText("YOU’RE UP NEXT").assertExists()
        onNode(countdown).assertExists()
        onNodeWithText("ANA LOPEZ  VS  BEN OPP").assertExists()
        onNodeWithText("YOUR OPPONENT • BEN OPP").assertExists()
        onNodeWithText("ROUND 2").assertExists()
        onNodeWithText("Race to 5").assertExists()
    }

    @Test
    fun blockingMessagesForSignedOutNoProfileAndNoMatch() = runComposeUiTest {
        // stage records which callback ran last. Reaching 2 proves the profile save completed
        // before the no-match message is checked.
        var stage = 0
        // The screen is set only once and must follow the account through three states on its own:
        // signed out, signed in without a profile, and profile complete.
        setAppContent { CloudMyMatchScreen(onBack = {}) }
        settle()
        onNodeWithText("SIGN IN TO SEE MY MATCH").assertExists()
        BilliardHutchCloudRepository().createAccount("new@hall.example", "cue4break") { stage = 1 }
        settle()
        onNodeWithText("FINISH YOUR PLAYER PROFILE").assertExists()
        BilliardHutchCloudRepository().saveMyPlayerProfile(CloudPlayerProfileInput("Nia New", "Austin", "TX", "US")) { stage = 2 }
        settle()
        assertEquals(2, stage)
        onNodeWithText("NO MATCH ASSIGNED YET").assertExists()
    }

    @Test
    fun checkInIsSentOnceToMatchControl() = runComposeUiTest {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        seedTournamentMatch(player.playerId!!)
        setAppContent { CloudMyMatchScreen(onBack = {}) }
        settle()
        onNodeWithText("I’M HERE").performScrollTo().performClick()
        settle()
        onNodeWithText("CHECK-IN SENT TO MATCH CONTROL").assertExists()
        // Matching both the label and a click action targets the button itself rather than a plain
        // text node with the same words.
        onNode(hasText("I’M HERE • SENT") and hasClickAction(), useUnmergedTree = false).assertIsNotEnabled()
        val updates = FirebaseFirestore.getInstance().collection("matchUpdates").get().result!!.documents
        // Exactly one matchUpdates document shows the check-in was written once, carrying the
        // signed-in player's id.
        assertEquals(1, updates.size)
        assertEquals("PLAYER_ARRIVED", updates.single().getString("action"))
        assertEquals(player.playerId, updates.single().getString("playerId"))
    }

    @Test
    fun goLiveHandsTheAssignedMatchToQuickStream() = runComposeUiTest {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        seedTournamentMatch(player.playerId!!)
        var link: BilliardHutchLiveMatchLink? = null
        setAppContent { CloudMyMatchScreen(onBack = {}, onGoLive = { link = it }) }
        settle()
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        // The link is asserted straight after the click, without settle. Its fields are the seeded
        // values unchanged, including the mixed-case Table 7.
        assertEquals("M1", link!!.matchId)
        assertEquals("T1", link!!.sourceId)
        assertEquals("Table 7", link!!.tableName)
        assertEquals(5, link!!.raceTo)
    }

    @Test
    fun nextMatchRanksLiveThenReadyThenEarliest() {
        fun match(id: String, status: CloudMatchAssignmentStatus, at: Long?) = CloudMatchAssignment(
            "T1__$id", CloudMatchAssignmentSource.TOURNAMENT, "T1", id, "P1", "P2", "A", "B", "8-BALL", 5,
            "T", "V", "R", at, status, null,
        )
        val waitingSoon = match("w", CloudMatchAssignmentStatus.WAITING, 1_000L)
        val readyLate = match("r2", CloudMatchAssignmentStatus.READY, 9_000L)
        val readyEarly = match("r1", CloudMatchAssignmentStatus.READY, 5_000L)
        val readyUnscheduled = match("r0", CloudMatchAssignmentStatus.READY, null)
        val live = match("l", CloudMatchAssignmentStatus.LIVE, 99_000L)
        val done = match("c", CloudMatchAssignmentStatus.COMPLETE, 1L)
        // LIVE wins even though its time of 99_000 is the latest and a WAITING match is earlier,
        // at 1_000.
        assertEquals("l", CloudMyMatchState(listOf(waitingSoon, readyLate, live, done)).nextMatch!!.matchId)
        // Among READY matches the earliest time wins: r1 at 5_000 beats r2 at 9_000 and the
        // unscheduled r0. WAITING w at 1_000 still loses to READY.
        assertEquals("r1", CloudMyMatchState(listOf(readyUnscheduled, readyLate, waitingSoon, readyEarly)).nextMatch!!.matchId)
        // A list holding only COMPLETE and CANCELLED matches leaves no next match.
        assertNull(CloudMyMatchState(listOf(done, match("x", CloudMatchAssignmentStatus.CANCELLED, 2L))).nextMatch)
    }

    @Test
    fun playerUpdatesAreRefusedUnlessAssignedSignedInAndAllowed() {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        val repository = CloudMyMatchRepository()
        var assignment: CloudMatchAssignment? = null
        seedTournamentMatch(player.playerId!!)
        // The listener keeps the first match and is stopped at once, so assignment is set only if
        // a snapshot arrived before stop.
        val stop = repository.observeMyMatches(player) { state -> state.matches.firstOrNull()?.let { assignment = it } }
        stop()
        // Replacing playerOneId leaves neither side equal to the player's id, since playerTwoId is
        // the seeded opponent.
        val other = assignment!!.copy(playerOneId = "BHL-US-SOMEONE")
        var message: String? = null
        repository.submitPlayerUpdate(player, other, "PLAYER_ARRIVED") { message = it }
        assertEquals("THIS MATCH IS NOT ASSIGNED TO YOUR PLAYER ID", message)
        repository.submitPlayerUpdate(player, assignment!!, "MATCH_WON") { message = it }
        assertEquals("MATCH UPDATE ACTION IS NOT ALLOWED", message)
        // A session whose uid differs from the signed-in user gets the same refusal as being
        // signed out.
        repository.submitPlayerUpdate(player.copy(uid = "someone-else"), assignment!!, "PLAYER_ARRIVED") { message = it }
        assertEquals("SIGN IN REQUIRED", message)
        // Lowercase with surrounding spaces is still accepted; a null message from the callback
        // means success.
        repository.submitPlayerUpdate(player, assignment!!, " director_requested ") { message = it }
        assertNull(message)
        FirebaseAuth.getInstance().signOut()
        repository.submitPlayerUpdate(player, assignment!!, "PLAYER_ARRIVED") { message = it }
        assertEquals("SIGN IN REQUIRED", message)
        // Only the accepted director request was written; every refused call left matchUpdates
        // untouched.
        assertEquals(1, FirebaseFirestore.getInstance().collection("matchUpdates").get().result!!.documents.size)

        // Assignments are refused when their id does not come from source and match.
        repository.upsertTournamentAssignment(
            CloudMatchAssignmentInput("wrong", CloudMatchAssignmentSource.TOURNAMENT, "T1", "M9", "A1", "B1", "Ann", "Bob", "8-BALL", 5, "T", status = CloudMatchAssignmentStatus.READY),
        ) { message = it }
        assertEquals("ASSIGNMENT ID DOES NOT MATCH SOURCE AND MATCH", message)
    }
}
