/*
 * Team-league tests cover building a lineup, locking it and entering one child player match.
 * teamNight creates five shooters per team and two roster-locked team records, approves both teams
 * into a TEAM league, activates it and schedules one fixture on tables 1 and 2. pairing adds one
 * board match through the lineup repository and returns its error text. Lock and result tests
 * build on the pairings it saves. The last test checks the lineup contracts with no cloud at all.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LeagueTeamNightTest {
    @Before fun setUp() = resetCloud()

    private val homeTeam = "BHT-US-HOME0001"
    private val awayTeam = "BHT-US-AWAY0001"
    /**
     * Filled by teamNight; JUnit 4 makes a new test instance per test, so each test starts with
     * empty lists.
     */
    private val homeShooters = mutableListOf<String>()
    private val awayShooters = mutableListOf<String>()
    /**
     * Shooter numbers are 1-based: home(1) is the first shooter signed up.
     */
    private fun home(n: Int) = homeShooters[n - 1]
    private fun away(n: Int) = awayShooters[n - 1]

    /** An active team league: two teams with locked rosters approved into the division, week 1 scheduled on tables 1 and 2. */
    private fun teamNight(): Pair<SeededLeague, String> {
        // The shooters sign up and save their profiles as the app does (stored under their uid).
        (1..5).forEach {
            // The !! fails setup at once if sign-up gives back no player id.
            homeShooters += signUpPlayer("home$it@example.com", if (it == 1) "Hana Home" else "Home Player $it").playerId!!
            awayShooters += signUpPlayer("away$it@example.com", if (it == 1) "Alex Away" else "Away Player $it").playerId!!
        }
        // The director signs in last, so every call after this runs as the director.
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague(participantType = CloudLeagueParticipantType.TEAM)
        // Global team records with locked five-player rosters.
        val db = FirebaseFirestore.getInstance()
        db.collection("teams").document(homeTeam).set(mapOf("teamId" to homeTeam, "rosterLocked" to true, "rosterPlayerIds" to homeShooters))
        db.collection("teams").document(awayTeam).set(mapOf("teamId" to awayTeam, "rosterLocked" to true, "rosterPlayerIds" to awayShooters))
        // The team ids are passed as the participant ids, so the fixture sides are the team
        // records written above.
        seedApprovedPlayers(league, "director@example.com", listOf("Home Hustlers", "Away Aces"), listOf(homeTeam, awayTeam))
        CloudLeagueStatusRepository().transition(league.leagueId, CloudLeagueStatus.ACTIVE) { assertNull(it) }
        // The fixture is scheduled on tables 1 and 2; any other table name is refused for its
        // pairings.
        val fixtureId = seedScheduledFixture(league, listOf(homeTeam to "Home Hustlers", awayTeam to "Away Aces"), listOf("1", "2"))
        return league to fixtureId
    }

    /**
     * Board n uses shooter n on each side by default. Which team is home is read from the saved
     * fixture each time, and the two picks are swapped to match.
     */
    private fun pairing(league: SeededLeague, fixtureId: String, n: Int, table: String, shooter: Int = n): String? {
        val fixture = leagueDoc(league.leagueId, "fixtures", fixtureId)
        val homeIsHome = fixture.getString("homeParticipantId") == homeTeam
        // The callback gives an error message, or null when the pairing was saved.
        var error: String? = null
        CloudLeagueTeamLineupRepository().addPairing(
            league.leagueId,
            CloudLeagueTeamLineupSelection(
                fixtureId, n, fixture.getString("homeParticipantId")!!, fixture.getString("awayParticipantId")!!,
                if (homeIsHome) home(shooter) else away(shooter), if (homeIsHome) away(shooter) else home(shooter), table
            )
        ) { error = it }
        return error
    }

    @Test fun addPairingAndLockLineup() = runComposeUiTest {
        val (league, fixtureId) = teamNight()
        // Four of the five board matches are already set; the fifth is added on screen.
        (1..4).forEach { assertNull(pairing(league, fixtureId, it, "2")) }
        openLeagueOperations()
        onNodeWithText("📅 OPEN LEAGUE SCHEDULE CENTER").performClick()
        settle()
        onNodeWithText("OPEN TEAM LINEUP").performScrollTo().performClick()
        settle()
        onNodeWithText("PAIRING 5 • 4 ALREADY SAVED").performScrollTo().assertExists()
        onNodeWithText("HOME PLAYER 5 • ${home(5)}").performScrollTo().performClick()
        onNodeWithText("AWAY PLAYER 5 • ${away(5)}").performScrollTo().performClick()
        // The exact text "1" finds the table choice for table 1.
        onNodeWithText("1").performScrollTo().performClick()
        settle()
        onNodeWithText("ADD THIS PLAYER MATCH").performScrollTo().performClick()
        settle()
        onNodeWithText("PAIRING 5 SENT TO MY MATCH").performScrollTo().assertExists()
        // The lock button appears once five player matches exist and shows that count.
        onNodeWithText("LOCK LINEUP • 5 PLAYER MATCHES").performScrollTo().performClick()
        settle()
        onNodeWithText("LOCK THIS TEAM LINEUP?").performScrollTo().assertExists()
        onNodeWithText("CONFIRM LOCK LINEUP").performScrollTo().performClick()
        settle()
        // The locked night is READY and no longer offers the lineup.
        onNodeWithText("OPEN TEAM LINEUP").assertDoesNotExist()
        onNodeWithText("CLOSE TEAM LINEUP").assertDoesNotExist()
        val locked = leagueDoc(league.leagueId, "fixtures", fixtureId)
        assertEquals("READY", locked.getString("status"))
        assertEquals(true, locked.getBoolean("lineupLocked"))
        // Board 5 is stored as its own match record on the table picked on screen.
        assertEquals("1", leagueDoc(league.leagueId, "matches", CloudLeagueTeamLineupContract.childMatchId(fixtureId, 5)).getString("tableName"))

        // A locked lineup refuses another pairing.
        assertEquals("TEAM LINEUP IS ALREADY READY", pairing(league, fixtureId, 6, "2", shooter = 1))
    }

    @Test fun lockNeedsFiveDifferentPlayersPerSide() {
        val (league, fixtureId) = teamNight()
        // Only one board is saved, so the lock fails the five-match rule.
        assertNull(pairing(league, fixtureId, 1, "1"))
        var error: String? = null
        CloudLeagueTeamLineupLockRepository().lockLineup(league.leagueId, fixtureId) { _, e -> error = e }
        assertEquals("REAL 8-BALL TEAM NIGHTS USE EXACTLY 5 PLAYER MATCHES (1 SET)", error)
        // home(1) appears in all five pairs, so the home side has one distinct player and not
        // five.
        assertEquals(
            "HOME TEAM MUST USE 5 DIFFERENT PLAYERS",
            RealEightBallTeamRules.validateTeamNightLineup((1..5).map(::home), (1..5).map(::away), (1..5).map { home(1) to away(it) })
        )
    }

    @Test fun enterTeamNightChildResult() = runComposeUiTest {
        val (league, fixtureId) = teamNight()
        assertNull(pairing(league, fixtureId, 1, "1"))
        val childId = CloudLeagueTeamLineupContract.childMatchId(fixtureId, 1)
        val before = leagueDoc(league.leagueId, "matches", childId)
        openLeagueOperations()
        onNodeWithText("ENTER PLAYER RESULT").performScrollTo().performClick()
        settle()
        // The score fields are labelled with the upper-cased player names read from the match
        // before entry.
        onNode(hasSetTextAction() and hasText(before.getString("playerOneName")!!.uppercase())).performScrollTo().performTextInput("3")
        onNode(hasSetTextAction() and hasText(before.getString("playerTwoName")!!.uppercase())).performScrollTo().performTextInput("7")
        onNodeWithText("FINALIZE PLAYER MATCH").performScrollTo().performClick()
        settle()
        // The completed match leaves result entry and shows its score.
        onNodeWithText("ENTER PLAYER RESULT").assertDoesNotExist()
        // A 3-7 score in a race to 7 finishes the match.
        onNodeWithText("COMPLETE • RACE 7 • 3-7").performScrollTo().assertExists()
        val child = leagueDoc(league.leagueId, "matches", childId)
        assertEquals("TEAM_CHILD", child.getString("resultKind"))
        // Player two reached 7, so they are recorded as the winner.
        assertEquals(before.getString("playerTwoId"), child.getString("winnerPlayerId"))
        assertEquals(listOf(childId), leagueDoc(league.leagueId, "fixtures", fixtureId).get("completedChildMatchIds"))
        // Team standings are untouched by a child match.
        assertEquals(0, FirebaseFirestore.getInstance().collection("leagues").document(league.leagueId)
            .collection("standings").get().result!!.documents.size)
    }

    @Test fun lineupAndLockRules() {
        // Arguments: fixture id, board number, home and away team ids, home and away player ids,
        // and the table name.
        val selection = CloudLeagueTeamLineupSelection("F1", 1, homeTeam, awayTeam, "BHL-US-HOMESHOOTER1", "BHL-US-AWAYSHOOTER1", "1")
        assertNull(CloudLeagueTeamLineupContract.validate(selection))
        assertEquals("A TEAM CANNOT PLAY ITSELF", CloudLeagueTeamLineupContract.validate(selection.copy(awayTeamId = homeTeam)))
        assertEquals("A PLAYER CANNOT PLAY THEMSELVES", CloudLeagueTeamLineupContract.validate(selection.copy(awayPlayerId = "BHL-US-HOMESHOOTER1")))
        // Table 9 is not one of the fixture's reserved tables, 1 and 2.
        assertEquals("SELECT A TABLE RESERVED FOR THIS TEAM NIGHT", CloudLeagueTeamLineupContract.validateTable("9", listOf("1", "2")))
        assertEquals("TEAM FIXTURE MUST BE SCHEDULED FIRST", CloudLeagueTeamLineupContract.validateFixtureStatus(CloudLeagueFixtureStatus.DRAFT))
        // Zero child matches is refused before any count rule applies.
        assertEquals("ADD AT LEAST ONE PLAYER MATCH BEFORE LOCKING LINEUP", CloudLeagueTeamLineupLockContract.validateChildMatchCount(0))
    }
}
