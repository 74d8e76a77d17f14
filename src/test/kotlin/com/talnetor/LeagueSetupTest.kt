/*
 * Compose UI tests under Robolectric, plus unit tests on the contracts, cover creating a league,
 * browsing leagues, status changes, season/division/venue setup, standings and launch readiness.
 * The UI tests sign in a director and seed or create a league. They then drive
 * CloudLeaguePortalScreen or the operations screen and assert on the rendered messages. The unit
 * tests call CloudLeagueContract, CloudLeagueStatusContract and
 * RealEightBallLaunchReadinessContract directly, so the same rules are checked with and without
 * the UI. The match helper builds the minimal match records that the readiness gates need.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LeagueSetupTest {
    @Before fun setUp() = resetCloud()

    @Test fun createCloudLeagueFromPortal() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        setAppContent { CloudLeaguePortalScreen() }
        onNodeWithText("OPEN LEAGUE CENTER").performClick()
        settle()
        onNodeWithText("CREATE A LEAGUE").performScrollTo().performClick()
        settle()
        // Too short a name: the league contract's message.
        onNode(hasSetTextAction() and hasText("LEAGUE NAME")).performScrollTo().performTextInput("Q")
        onNodeWithText("CREATE LEAGUE").performScrollTo().performClick()
        settle()
        onNodeWithText("LEAGUE NAME IS REQUIRED").performScrollTo().assertExists()
        onNode(hasSetTextAction() and hasText("LEAGUE NAME")).performScrollTo().performTextReplacement("Queen City Eight")
        onNodeWithText("CREATE LEAGUE").performScrollTo().performClick()
        settle()
        onNodeWithText("LEAGUE CREATED • IT IS NOW IN YOUR CLOUD LEAGUE DIRECTORY").performScrollTo().assertExists()
    }

    @Test fun browseLeaguesAndMyDirectorLeagues() = runComposeUiTest {
        signInLeaguePlayer("other@example.com", "Olga Other")
        // The league is seeded while the other user is signed in, so it belongs to that user. The
        // director signs in before the second seed, so that league is the director's.
        seedLeague(name = "Someone Elses League", status = emptyList())
        signInLeaguePlayer("director@example.com", "Dana Director")
        seedLeague(name = "My Own League", status = emptyList())
        setAppContent { CloudLeaguePortalScreen() }
        onNodeWithText("OPEN LEAGUE CENTER").performClick()
        settle()
        onNodeWithText("MY DIRECTOR LEAGUES").performScrollTo().assertExists()
        onNodeWithText("BROWSE CLOUD LEAGUES").performScrollTo().assertExists()
        // Mine shows on its lifecycle card, in the director list and in the browse list; the other league only in the browse list.
        assertEquals(3, onAllNodesWithText("MY OWN LEAGUE").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithText("SOMEONE ELSES LEAGUE").fetchSemanticsNodes().size)
    }

    @Test fun leagueLifecycleWithConfirmationAndRefusal() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague(status = emptyList())
        setAppContent { CloudLeaguePortalScreen() }
        onNodeWithText("OPEN LEAGUE CENTER").performClick()
        settle()
        // The primary buttons walk the league through the lifecycle: open registration, start,
        // playoffs, complete.
        onNodeWithText("OPEN REGISTRATION").performClick()
        settle()
        onNodeWithText("SUCCESS • REGISTRATION OPEN").assertExists()
        // No success text is checked here; the START PLAYOFFS button found next shows that the
        // league moved on.
        onNodeWithText("START LEAGUE").performClick()
        settle()
        onNodeWithText("START PLAYOFFS").performClick()
        settle()
        onNodeWithText("SUCCESS • PLAYOFFS").assertExists()
        // Completing asks first; cancelling the dialog leaves the league in playoffs.
        onNodeWithText("COMPLETE LEAGUE").performClick()
        settle()
        onNodeWithText("CONFIRM COMPLETE").assertExists()
        // Cancelling writes nothing, so the playoffs message is still shown.
        onNodeWithText("CANCEL").performClick()
        settle()
        onNodeWithText("SUCCESS • PLAYOFFS").assertExists()
        onNodeWithText("COMPLETE LEAGUE").performClick()
        settle()
        // onNodeWithText matches the whole text by default, so "CONFIRM" finds the button and not
        // the "CONFIRM COMPLETE" title.
        onNodeWithText("CONFIRM").performClick()
        settle()
        onNodeWithText("SUCCESS • COMPLETE").assertExists()
        onNodeWithText("NO FURTHER PLAYER-APP STATUS ACTIONS").assertExists()

        // A completed league is terminal: the repository refuses any further move.
        var error: String? = null
        // The repository is called directly after the UI flow, to show the refusal does not depend
        // on which buttons the screen offers.
        CloudLeagueStatusRepository().transition(league.leagueId, CloudLeagueStatus.ACTIVE) { error = it }
        assertEquals("LEAGUE STATUS TRANSITION IS NOT ALLOWED", error)
    }

    @Test fun statusContractRules() {
        assertTrue(CloudLeagueStatusContract.canTransition(CloudLeagueStatus.ACTIVE, CloudLeagueStatus.COMPLETE))
        // A draft league cannot go straight to ACTIVE; it has to open registration first.
        assertFalse(CloudLeagueStatusContract.canTransition(CloudLeagueStatus.DRAFT, CloudLeagueStatus.ACTIVE))
        assertFalse(CloudLeagueStatusContract.canTransition(CloudLeagueStatus.PLAYOFFS, CloudLeagueStatus.ACTIVE))
        // CANCELLED is terminal as well: not even DRAFT can be reached from it.
        assertFalse(CloudLeagueStatusContract.canTransition(CloudLeagueStatus.CANCELLED, CloudLeagueStatus.DRAFT))
        assertTrue(CloudLeagueStatusContract.canTransition(CloudLeagueStatus.REGISTRATION_OPEN, CloudLeagueStatus.CANCELLED))
        assertTrue(CloudLeagueStatusContract.requiresConfirmation(CloudLeagueStatus.CANCELLED))
        assertFalse(CloudLeagueStatusContract.requiresConfirmation(CloudLeagueStatus.ACTIVE))
        // A null primary action for COMPLETE matches the "NO FURTHER PLAYER-APP STATUS ACTIONS"
        // text in the UI test.
        assertNull(CloudLeagueStatusContract.primaryAction(CloudLeagueStatus.COMPLETE))
    }

    @Test fun leagueContractValidation() {
        // Positional arguments: name, country, region, city, time-zone id and discipline code.
        // Every case below changes one field, so only one rule fires.
        val good = CloudLeagueInput("Queen City", "US", "OH", "Cincinnati", "America/New_York", "REAL8")
        assertNull(CloudLeagueContract.validateLeague(good))
        assertEquals("LEAGUE TIME ZONE IS INVALID", CloudLeagueContract.validateLeague(good.copy(timeZoneId = "Mars/Base")))
        assertEquals("CHOOSE A VALID CUE-SPORT GAME", CloudLeagueContract.validateLeague(good.copy(disciplineCode = "DARTS")))
        // 0 is just below the accepted range of 1 to 100.
        assertEquals("RACE MUST BE BETWEEN 1 AND 100", CloudLeagueContract.validateLeague(good.copy(defaultRaceTo = 0)))
        assertEquals(
            "JUNIOR LEAGUE REQUIRES A VALID JUNIOR POLICY ID",
            CloudLeagueContract.validateLeague(good.copy(competitionDivision = WorldCompetitionDivision.JUNIOR))
        )
        // The reverse rule: an open league carrying a junior policy id is refused.
        assertEquals(
            "OPEN LEAGUE CANNOT USE A JUNIOR POLICY ID",
            CloudLeagueContract.validateLeague(good.copy(juniorPolicyId = "POLICY-1"))
        )
        // Start 10 and end 10 are equal, which is refused; the end must be strictly later.
        assertEquals("SEASON END MUST BE AFTER SEASON START", CloudLeagueContract.validateSeason(CloudLeagueSeasonInput("Spring", 10, 10)))
        // A division size of 1 is one under the minimum of 2.
        assertEquals("DIVISION SIZE MUST BE BETWEEN 2 AND 512", CloudLeagueContract.validateDivision(CloudLeagueDivisionInput("Tue", "OH", "Cincinnati", 1)))
    }

    @Test fun setUpSeasonDivisionAndVenue() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        createLeagueAsDirector()
        openLeagueOperations()
        onNodeWithText("ADD SEASON").performScrollTo().performClick()
        settle()
        onNode(hasSetTextAction() and hasText("SEASON NAME")).performScrollTo().performTextInput("Spring 2027")
        onNode(hasSetTextAction() and hasText("START DATE • YYYY-MM-DD")).performScrollTo().performTextInput("2027-03-01")
        // An end date a month before the start shows the same message that validateSeason returns.
        onNode(hasSetTextAction() and hasText("END DATE • YYYY-MM-DD")).performScrollTo().performTextInput("2027-02-01")
        onNodeWithText("CREATE SEASON").performScrollTo().performClick()
        settle()
        onNodeWithText("SEASON END MUST BE AFTER SEASON START").performScrollTo().assertExists()
        onNode(hasSetTextAction() and hasText("END DATE • YYYY-MM-DD")).performScrollTo().performTextReplacement("2027-06-01")
        onNodeWithText("CREATE SEASON").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • SEASON CREATED").performScrollTo().assertExists()

        onNodeWithText("ADD DIVISION").performScrollTo().performClick()
        settle()
        onNode(hasSetTextAction() and hasText("DIVISION NAME")).performScrollTo().performTextInput("Tuesday 8-Ball")
        onNodeWithText("CREATE DIVISION").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • DIVISION CREATED").performScrollTo().assertExists()

        onNodeWithText("ADD POOL ROOM / VENUE").performScrollTo().performClick()
        settle()
        // The venue id is typed in lower case; the earlier schedule test expects "BANKSHOT" as the
        // stored venue id.
        onNode(hasSetTextAction() and hasText("VENUE ID • SHORT NAME")).performScrollTo().performTextInput("bankshot")
        onNode(hasSetTextAction() and hasText("POOL ROOM NAME")).performScrollTo().performTextInput("Bankshot Billiards")
        onNodeWithText("SAVE VENUE").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • VENUE SAVED").performScrollTo().assertExists()

        // The setup screen shows names upper-cased, so the checks use upper-case text.
        onNodeWithText("SPRING 2027").performScrollTo().assertExists()
        onNodeWithText("TUESDAY 8-BALL").performScrollTo().assertExists()
        onNodeWithText("BANKSHOT BILLIARDS").performScrollTo().assertExists()
    }

    @Test fun leagueOverviewListsRosterAndEmptyStandings() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague()
        seedApprovedPlayers(league, "director@example.com", listOf("Ava Archer", "Ben Banks"))
        openLeagueOperations()
        // The default seeded league already has a season shown as SPRING 2027.
        onNodeWithText("SPRING 2027").performScrollTo().assertExists()
        // The first season and division are picked for the standings.
        assertEquals(2, onAllNodesWithText("SELECTED FOR STANDINGS").fetchSemanticsNodes().size)
        onNodeWithText("NO COMPLETED RESULTS YET").performScrollTo().assertExists()
        onNodeWithText("AVA ARCHER").performScrollTo().assertExists()
        onNodeWithText("BEN BANKS").performScrollTo().assertExists()
    }

    @Test fun standingsRanking() {
        // Top leads on points alone. Bob and zed tie with amy on points and wins, but their racks
        // of 10 for and 9 against beat amy's 8 for and 12 against. Bob and zed are also tied on
        // difference, so the case-insensitive name puts "Bob" before "zed".
        val rows = listOf(
            CloudLeagueStandingRow("BHL-US-AAAAAAAAAAAA", "zed", 2, 1, 1, 10, 9, 3),
            CloudLeagueStandingRow("BHL-US-BBBBBBBBBBBB", "amy", 2, 1, 1, 8, 12, 3),
            CloudLeagueStandingRow("BHL-US-CCCCCCCCCCCC", "Bob", 2, 1, 1, 10, 9, 3),
            CloudLeagueStandingRow("BHL-US-DDDDDDDDDDDD", "Top", 2, 2, 0, 14, 3, 6)
        )
        // Points, then wins, then point difference, then name (case-insensitive).
        assertEquals(listOf("Top", "Bob", "zed", "amy"), CloudLeagueContract.rankStandings(rows).map { it.displayName })
    }

    @Test fun launchReadinessSevenGates() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        // Seeding without a venue, roster or schedule leaves three of the seven gates failing.
        val league = seedLeague(withVenue = false)
        openLeagueOperations()
        onNodeWithText("✅ OPEN REAL 8-BALL LAUNCH READINESS").performClick()
        settle()
        onNodeWithText("NOT READY YET").assertExists()
        // Cloud, rules, season and division are ready; venue, roster and schedule are not.
        onNodeWithText("4 / 7 LAUNCH GATES READY").assertExists()
        // The fix button for the first failing area goes back to League Command.
        onNodeWithText("FIX SETUP — LEAGUE COMMAND").performScrollTo().performClick()
        settle()
        onNodeWithText("LEAGUE COMMAND").performScrollTo().assertExists()
    }

    @Test fun readinessContractGates() {
        // A real 8-ball player league that is ACTIVE, the base every case below changes.
        val summary = CloudLeagueSummary(
            leagueId = "L1", name = "Queen City", countryCode = "US", regionCode = "OH", city = "Cincinnati",
            timeZoneId = "America/New_York", disciplineCode = "REAL8", participantType = CloudLeagueParticipantType.PLAYER,
            competitionDivision = WorldCompetitionDivision.OPEN, juniorPolicyId = null, defaultRaceTo = 7, status = CloudLeagueStatus.ACTIVE,
            ownerUid = "u", directorUids = listOf("u")
        )
        // Has one season, one division, a venue, two approved participants and one scheduled
        // match, which is enough to pass all seven gates.
        val ready = CloudLeagueOperationsState(
            seasons = listOf(CloudLeagueSeasonRecord("S", "Spring", 1, 2, null, CloudLeagueSeasonStatus.DRAFT)),
            divisions = listOf(CloudLeagueDivisionRecord("D", "Tue", "OH", "Cincinnati", 64)),
            venues = listOf(CloudLeagueVenueRecord("V", "Room", "Cincinnati", "OH", "US", 4)),
            participants = listOf(
                CloudLeagueParticipantRecord("BHL-US-AAAAAAAAAAAA", "Ava", CloudLeagueParticipantType.PLAYER, true, "D"),
                CloudLeagueParticipantRecord("BHL-US-BBBBBBBBBBBB", "Ben", CloudLeagueParticipantType.PLAYER, true, "D")
            ),
            matches = listOf(match(scheduled = true)),
            loading = false
        )
        val report = RealEightBallLaunchReadinessContract.evaluate(summary, ready)
        assertTrue(report.isReady)
        assertEquals(7, report.totalCount)
        // One unscheduled match blocks the schedule gate; a team league needs eight teams.
        assertFalse(RealEightBallLaunchReadinessContract.evaluate(summary, ready.copy(matches = ready.matches + match(scheduled = false))).isReady)
        // The same two participants in a team league fall short of the team count, so the operator
        // is sent to join requests.
        val teamReport = RealEightBallLaunchReadinessContract.evaluate(summary.copy(participantType = CloudLeagueParticipantType.TEAM), ready)
        assertEquals(RealEightBallLaunchAction.OPEN_JOIN_REQUESTS, teamReport.operatorAction)
        // Any discipline other than real 8-ball fails the rules gate.
        assertFalse(RealEightBallLaunchReadinessContract.evaluate(summary.copy(disciplineCode = "9BALL"), ready).isReady)
    }

    /**
     * Both variants keep status SCHEDULED, and only scheduledAtMillis shows whether a match is
     * timed. The matchId differs so that both can sit in one list.
     */
    private fun match(scheduled: Boolean) = CloudLeagueMatchRecord(
        matchId = "M${if (scheduled) 1 else 2}", seasonId = "S", divisionId = "D",
        playerOneId = "BHL-US-AAAAAAAAAAAA", playerTwoId = "BHL-US-BBBBBBBBBBBB", playerOneName = "Ava", playerTwoName = "Ben",
        scheduledAtMillis = if (scheduled) 5L else null, venue = "Room", tableName = "1", raceTo = 7,
        teamOneId = null, teamTwoId = null, status = CloudLeagueMatchStatus.SCHEDULED,
        scoreOne = null, scoreTwo = null, winnerParticipantId = null
    )
}
