/*
 * Tests match night for a player league: sending a scheduled fixture to My Match, the table rule
 * when scheduling, and entering an official result into the standings. playerNight builds the
 * shared start in a fixed order: the director signs in, the league is seeded, two players are
 * approved, the league moves to ACTIVE, then one fixture is seeded. Rule tests call the contracts
 * directly and compare the messages they return. applyResult is checked by folding one result into
 * an empty standings list.
 */
package com.talnetor

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
class LeagueMatchNightTest {
    @Before fun setUp() = resetCloud()

    /** An active player league with Ava and Ben approved and their week-1 fixture scheduled on the given tables. */
    private fun playerNight(tables: List<String>? = listOf("3")): Pair<SeededLeague, String> {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague()
        val ids = seedApprovedPlayers(league, "director@example.com", listOf("Ava Archer", "Ben Banks"))
        // The league is moved to ACTIVE after approval and before the fixture is seeded, and the
        // activation and result tests below work from that active league.
        CloudLeagueStatusRepository().transition(league.leagueId, CloudLeagueStatus.ACTIVE) { assertNull(it) }
        // zip pairs each approved id with the name in the same position, in the order the players
        // were approved.
        val fixtureId = seedScheduledFixture(league, ids.zip(listOf("Ava Archer", "Ben Banks")), tables)
        return league to fixtureId
    }

    /**
     * Declared on ComposeUiTest so it can use node finders inside the caller's runComposeUiTest
     * block.
     */
    private fun ComposeUiTest.openScheduleCenter() {
        openLeagueOperations()
        onNodeWithText("📅 OPEN LEAGUE SCHEDULE CENTER").performClick()
        settle()
    }

    @Test fun sendScheduledPlayerFixtureToMyMatch() = runComposeUiTest {
        val (league, fixtureId) = playerNight()
        openScheduleCenter()
        onNodeWithText("SEND TO MY MATCH").performScrollTo().performClick()
        settle()
        onNodeWithText("PLAYER MATCH READY TO PUBLISH").performScrollTo().assertExists()
        // Sending takes open, then review, then confirm, and the fixture reaches READY only after
        // the confirmation.
        onNodeWithText("REVIEW • SEND TO MY MATCH").performScrollTo().performClick()
        settle()
        onNodeWithText("CONFIRM • SEND TO MY MATCH").performScrollTo().performClick()
        settle()
        assertEquals("READY", leagueDoc(league.leagueId, "fixtures", fixtureId).getString("status"))
        // single() requires exactly one assignment, and that assignment carries the fixture's
        // single table and both player ids.
        val assignment = FirebaseFirestore.getInstance().collection("matchAssignments").get().result!!.documents.single()
        assertEquals("LEAGUE", assignment.getString("source"))
        assertEquals("3", assignment.getString("tableName"))
        assertEquals(2, (assignment.get("playerIds") as List<*>).size)
    }

    @Test fun playerFixtureNeedsExactlyOneTable() = runComposeUiTest {
        playerNight(tables = null)
        openScheduleCenter()
        onNodeWithText("SCHEDULE THIS MATCHUP").performScrollTo().performClick()
        settle()
        onNode(hasSetTextAction() and hasText("DATE • YYYY-MM-DD")).performScrollTo().performTextInput("2027-03-02")
        onNode(hasSetTextAction() and hasText("TIME • HH:MM • 24-HOUR")).performScrollTo().performTextInput("19:30")
        onNodeWithText("BANKSHOT BILLIARDS • 8 TABLES").performScrollTo().performClick()
        // Two tables for a player fixture are refused at save time, so nothing is scheduled and no
        // send button appears.
        onNode(hasSetTextAction() and hasText("TABLE(S) • EXAMPLE: 3 OR 3,4")).performScrollTo().performTextInput("3,4")
        onNodeWithText("MAKE THIS FIXTURE SCHEDULED").performScrollTo().performClick()
        settle()
        onNodeWithText("PLAYER FIXTURE REQUIRES EXACTLY ONE TABLE").performScrollTo().assertExists()
        onNodeWithText("SEND TO MY MATCH").assertDoesNotExist()
    }

    @Test fun activationRules() {
        // Two real tables are refused, while one real table plus a blank entry passes, so blank
        // entries do not count toward the single table.
        assertEquals("PLAYER FIXTURE REQUIRES EXACTLY ONE TABLE", CloudLeaguePlayerFixtureActivationContract.validateTables(listOf("3", "4")))
        assertNull(CloudLeaguePlayerFixtureActivationContract.validateTables(listOf(" 3 ", "  ")))
        assertEquals(
            "TEAM FIXTURE REQUIRES THE TEAM LINEUP FLOW",
            CloudLeaguePlayerFixtureActivationContract.validateParticipantType(CloudLeagueParticipantType.TEAM)
        )
        assertEquals(
            "LEAGUE MUST BE ACTIVE OR IN PLAYOFFS",
            CloudLeaguePlayerFixtureActivationContract.validateLeagueStatus(CloudLeagueStatus.REGISTRATION_OPEN)
        )
    }

    @Test fun enterOfficialPlayerResultIntoStandings() = runComposeUiTest {
        val (league, fixtureId) = playerNight()
        CloudLeaguePlayerFixtureActivationRepository().activateScheduledFixture(league.leagueId, fixtureId) { assertNull(it) }
        // The match id is derived from the fixture id, so the activated match can be read without
        // searching.
        val matchId = CloudLeaguePlayerFixtureActivationContract.matchIdForFixture(fixtureId)
        val match = leagueDoc(league.leagueId, "matches", matchId)
        val one = match.getString("playerOneName")!!
        val two = match.getString("playerTwoName")!!
        openLeagueOperations()
        onNodeWithText("ENTER OFFICIAL RESULT").performScrollTo().performClick()
        settle()
        // Score fields are labelled with the uppercased names from the stored match, so the test
        // reads those names instead of assuming which player is player one.
        onNode(hasSetTextAction() and hasText(one.uppercase())).performScrollTo().performTextInput("7")
        onNode(hasSetTextAction() and hasText(two.uppercase())).performScrollTo().performTextInput("7")
        onNodeWithText("FINALIZE OFFICIAL RESULT").performScrollTo().performClick()
        settle()
        // Equal scores are refused before anything is finalized.
        onNodeWithText("A LEAGUE RESULT CANNOT BE A TIE").performScrollTo().assertExists()
        // Replacement rather than input, since input would append to the 7 already in the field
        // and give 74.
        onNode(hasSetTextAction() and hasText(two.uppercase())).performScrollTo().performTextReplacement("4")
        onNodeWithText("FINALIZE OFFICIAL RESULT").performScrollTo().performClick()
        settle()
        // The finalized match leaves result entry, shows its score and enters the standings.
        onNodeWithText("ENTER OFFICIAL RESULT").assertDoesNotExist()
        // The winner with 7 is ranked first and the player with 4 second.
        onNodeWithText("COMPLETE • RACE 7 • 7-4").performScrollTo().assertExists()
        onNodeWithText("1. ${one.uppercase()}").performScrollTo().assertExists()
        onNodeWithText("2. ${two.uppercase()}").performScrollTo().assertExists()
        assertEquals("COMPLETE", leagueDoc(league.leagueId, "matches", matchId).getString("status"))

        // The same result cannot be counted twice.
        var error: String? = null
        // Submitting the same match and scores again must give a non-null error. The exact message
        // is not pinned.
        CloudLeagueResultRepository().finalizeResult(
            league.leagueId,
            CloudLeagueResultInput(matchId, match.getString("playerOneId")!!, match.getString("playerTwoId")!!, one, two, 7, 4, 7)
        ) { error = it }
        assertTrue(error != null)
    }

    @Test fun resultRules() {
        // The three numbers are the first score, the second score and the race: 7 to 5 in a race
        // to 7 is valid. A 6 to 5 result leaves no side at the race, a score of 8 passes the race,
        // and the same id twice means a player meeting itself.
        val input = CloudLeagueResultInput("M1", "BHL-US-AAAAAAAAAAAA", "BHL-US-BBBBBBBBBBBB", "Ava", "Ben", 7, 5, 7)
        assertNull(CloudLeagueContract.validateResult(input))
        assertEquals("ONE PARTICIPANT MUST REACH THE RACE", CloudLeagueContract.validateResult(input.copy(scoreOne = 6)))
        assertEquals("SCORES MUST BE BETWEEN 0 AND THE RACE", CloudLeagueContract.validateResult(input.copy(scoreTwo = 8)))
        assertEquals("A PARTICIPANT CANNOT PLAY ITSELF", CloudLeagueContract.validateResult(input.copy(participantTwoId = "BHL-US-AAAAAAAAAAAA")))
        // Applying the result: winner +1 win and points, both sides' racks recorded.
        val rows = CloudLeagueContract.applyResult(emptyList(), input).associateBy { it.participantId }
        val ava = rows.getValue("BHL-US-AAAAAAAAAAAA")
        val ben = rows.getValue("BHL-US-BBBBBBBBBBBB")
        // Points for and against are the racks won and conceded, mirrored between the two rows: 7
        // and 5 for the winner, 5 and 7 for the loser.
        assertEquals(listOf(1, 1, 0, 7, 5), listOf(ava.played, ava.wins, ava.losses, ava.pointsFor, ava.pointsAgainst))
        assertEquals(listOf(1, 0, 1, 5, 7), listOf(ben.played, ben.wins, ben.losses, ben.pointsFor, ben.pointsAgainst))
        assertTrue(ava.standingPoints > ben.standingPoints)
        // The match-capsule seed of a finalized player result names the winner.
        val seed = MatchCapsulePlayerLeagueResultSeedBridge.fromFinalizedPlayerLeagueResult(
            leagueId = "L1", result = input, playerOneId = "BHL-US-AAAAAAAAAAAA", playerTwoId = "BHL-US-BBBBBBBBBBBB",
            playerOneName = "Ava", playerTwoName = "Ben", disciplineCode = "REAL8"
        )
        assertEquals("BHL-US-AAAAAAAAAAAA", seed.winnerPlayerId)
    }
}
