/*
 * Compose UI tests under Robolectric cover the league schedule center, and plain unit checks cover
 * the fixture-generation contract. Each UI test starts from a cloud reset and builds its league
 * through saveFirstDraftWeek. That helper drives the screen from building the preview to
 * confirming the week-1 draft. The tests then check both the on-screen text and the fixtures
 * subcollection read back from Firestore. doubleRoundRobinGeneration calls
 * CloudLeagueFixtureContract directly, without a compose rule.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LeagueScheduleTest {
    /**
     * Runs before every test, so leagues and fixtures written by one test are not seen by the
     * next.
     */
    @Before fun setUp() = resetCloud()

    /**
     * Reads get().result with no await, so it expects the task to be complete already; the !!
     * fails the test when there is no result.
     */
    private fun fixtures(leagueId: String) =
        FirebaseFirestore.getInstance().collection("leagues").document(leagueId).collection("fixtures").get().result!!.documents

    /** Director with three approved players, in the schedule center, week 1 saved as a draft. */
    private fun androidx.compose.ui.test.ComposeUiTest.saveFirstDraftWeek(): SeededLeague {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague()
        seedApprovedPlayers(league, "director@example.com", listOf("Ava Archer", "Ben Banks", "Cy Cole"))
        // The league must be ACTIVE before the schedule center is used; the callback gets an error
        // message, and null means the transition succeeded.
        CloudLeagueStatusRepository().transition(league.leagueId, CloudLeagueStatus.ACTIVE) { assertNull(it) }
        openLeagueOperations()
        onNodeWithText("📅 OPEN LEAGUE SCHEDULE CENTER").performClick()
        // Every click is followed by settle() so the next lookup sees the recomposed screen.
        settle()
        onNodeWithText("BUILD DOUBLE ROUND-ROBIN PREVIEW").performScrollTo().performClick()
        settle()
        // Building the preview writes nothing; only the confirmed save below creates a draft
        // fixture.
        onNodeWithText("PREVIEW READY • NOT PUBLISHED").performScrollTo().assertExists()
        onNodeWithText("SAVE WEEK 1 AS DRAFT").performScrollTo().performClick()
        settle()
        onNodeWithText("CONFIRM • SAVE WEEK 1").performScrollTo().performClick()
        settle()
        return league
    }

    @Test fun buildPreviewAndSaveDraftWeek() = runComposeUiTest {
        val league = saveFirstDraftWeek()
        onNodeWithText("SUCCESS • WEEK 1 SAVED AS DRAFT").performScrollTo().assertExists()
        // Three players plus one bye make four slots, which gives three rounds per half; two
        // halves make 3 × 2 = 6 weeks.
        onNodeWithText("DRAFT PROGRESS • 1 OF 6 WEEKS").performScrollTo().assertExists()
        // Three players: one match and one bye in week 1.
        val saved = fixtures(league.leagueId)
        // With three players, one pair plays and the third sits out, so week 1 holds exactly one
        // fixture.
        assertEquals(1, saved.size)
        assertEquals("DRAFT", saved.single().getString("status"))
        assertEquals(1L, saved.single().getLong("weekNumber"))
    }

    @Test fun scheduleDraftFixtureWithManualTable() = runComposeUiTest {
        val league = saveFirstDraftWeek()
        onNodeWithText("SCHEDULE THIS MATCHUP").performScrollTo().performClick()
        settle()
        // An unpadded date such as 2027-3-2 is rejected; the padded 2027-03-02 entered below is
        // accepted.
        onNode(hasSetTextAction() and hasText("DATE • YYYY-MM-DD")).performScrollTo().performTextInput("2027-3-2")
        onNode(hasSetTextAction() and hasText("TIME • HH:MM • 24-HOUR")).performScrollTo().performTextInput("19:30")
        onNodeWithText("MAKE THIS FIXTURE SCHEDULED").performScrollTo().performClick()
        settle()
        onNodeWithText("USE A REAL LOCAL DATE/TIME LIKE 2027-01-15 AND 19:30").performScrollTo().assertExists()
        onNode(hasSetTextAction() and hasText("DATE • YYYY-MM-DD")).performScrollTo().performTextReplacement("2027-03-02")
        onNodeWithText("BANKSHOT BILLIARDS • 8 TABLES").performScrollTo().performClick()
        settle()
        // The venue has no smart tables, so the table number is typed in by hand.
        onNodeWithText("NO SMART TABLES AT THIS VENUE").performScrollTo().assertExists()
        onNode(hasSetTextAction() and hasText("TABLE(S) • EXAMPLE: 3 OR 3,4")).performScrollTo().performTextInput("3")
        onNodeWithText("MAKE THIS FIXTURE SCHEDULED").performScrollTo().performClick()
        settle()
        val fixture = fixtures(league.leagueId).single()
        assertEquals("SCHEDULED", fixture.getString("status"))
        // The typed "3" is stored as a one-element list of table names.
        assertEquals(listOf("3"), fixture.get("tableNames"))
        assertEquals("BANKSHOT", fixture.getString("venueId"))
        // The scheduled player fixture can now go to My Match.
        onNodeWithText("SEND TO MY MATCH").performScrollTo().assertExists()
    }

    @Test fun doubleRoundRobinGeneration() {
        // Ids get eleven zeros plus one digit, which gives the same twelve-digit form that "%012d"
        // builds below.
        val four = (1..4).map { CloudLeagueFixtureParticipant("BHL-US-00000000000$it", "Player $it") }
        val weeks = CloudLeagueFixtureContract.generateDoubleRoundRobin(four)
        // Four players give 3 rounds per half, so two halves make 6 weeks.
        assertEquals(6, weeks.size)
        assertTrue(CloudLeagueFixtureContract.validatePlan(weeks).isEmpty())
        // Every ordered home/away pair is played exactly once.
        val pairs = weeks.flatMap { week -> week.fixtures.map { it.homeParticipantId to it.awayParticipantId } }
        // Four players have 4 × 3 = 12 ordered home/away pairs; a set size equal to the list size
        // proves none repeats.
        assertEquals(12, pairs.toSet().size)
        assertEquals(12, pairs.size)
        // An odd count gives every participant exactly two byes across the two halves.
        val three = CloudLeagueFixtureContract.generateDoubleRoundRobin(four.take(3))
        // Three players give six weeks with one bye each, so the six byes split two per player.
        assertEquals(listOf(2, 2, 2), three.groupingBy { it.byeParticipantId }.eachCount().values.toList())
        // Thirty-three participants are one over the 32 the client generator accepts.
        val tooMany = (1..33).map { CloudLeagueFixtureParticipant("BHL-US-%012d".format(it), "P$it") }
        assertEquals(
            "DIVISIONS OVER 32 PARTICIPANTS REQUIRE THE SERVER SCHEDULER",
            runCatching { CloudLeagueFixtureContract.generateDoubleRoundRobin(tooMany) }.exceptionOrNull()?.message
        )
        // A single hand-made week with A in two rows, to show that validatePlan reports the clash
        // per week.
        val clash = listOf(CloudLeagueFixtureWeek(1, listOf(
            CloudLeagueFixturePlanRow(1, "A", "A", "B", "B"), CloudLeagueFixturePlanRow(1, "A", "A", "C", "C")
        )))
        assertEquals(listOf("WEEK 1: A IS SCHEDULED MORE THAN ONCE"), CloudLeagueFixtureContract.validatePlan(clash))
    }
}
