/*
 * Drives the tournament director's tools end to end against LocalBackend, which is started before
 * every test after the cloud is reset. UI tests open TournamentPortalScreen, tap through its menus
 * by text and then read the stored tournament with tournamentState to check what was written.
 * completeMatch and seedOlderCompletedMatches set up match history without the UI, for the
 * correction and player-credit tests. The tests near the end call the bracket, payout and
 * table-engine objects directly with fixed inputs and check their exact outputs.
 */
package com.talnetor

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.talnetor.localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Clicks the first node whose text contains the given text, for labels that repeat on screen.
 * Because matching is by substring, "+1" also matches longer labels that start with it, so the
 * first match in tree order is the one clicked.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tapFirst(text: String) {
    onAllNodesWithText(text, substring = true)[0].performScrollTo().performClick()
    settle()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TournamentOperationsTest {
    @Before fun setUp() {
        resetCloud()
        LocalBackend.start()
    }

    /** Plays a match to its result through the lifecycle coordinator, without reaching the back end. */
    private fun completeMatch(tournamentId: String, matchId: String, playerOneScore: Int, playerTwoScore: Int) {
        // The stub processor answers every official result with no error and the text "OFFLINE",
        // so completion does not depend on result processing succeeding.
        val coordinator = CloudTournamentMatchLifecycleCoordinator(officialResultProcessor = { _, _, done -> done(null, "OFFLINE") })
        // Each save is built from a fresh read of the match, because toInput copies the match's
        // current fields. The three saves must run in this order: start live, record the score,
        // then mark complete.
        val ready = tournamentState(tournamentId).matches.first { it.matchId == matchId }
        // The start-live step is posted with status LIVE in both the save call and the input.
        coordinator.save(tournamentId, matchId, CloudTournamentMatchStatus.LIVE, CloudTournamentScorekeeper.toInput(ready, status = CloudTournamentMatchStatus.LIVE)) { assertNull(it.competitiveError) }
        val live = tournamentState(tournamentId).matches.first { it.matchId == matchId }
        coordinator.save(tournamentId, matchId, CloudTournamentMatchStatus.LIVE, CloudTournamentScorekeeper.toInput(live, playerOneScore, playerTwoScore)) { assertNull(it.competitiveError) }
        val scored = tournamentState(tournamentId).matches.first { it.matchId == matchId }
        coordinator.save(tournamentId, matchId, CloudTournamentMatchStatus.COMPLETE, CloudTournamentScorekeeper.toInput(scored, status = CloudTournamentMatchStatus.COMPLETE)) { assertNull(it.competitiveError) }
    }

    /** Writes completed matches M001… straight to the store, each updated long before today's results. */
    private fun seedOlderCompletedMatches(tournamentId: String, count: Int) {
        val matches = FirebaseFirestore.getInstance().collection("tournaments").document(tournamentId).collection("matches")
        (1..count).forEach { n ->
            val matchId = "M%03d".format(n)
            // updatedAt is n seconds after the epoch, far older than any match finished during the
            // test, so these matches sort behind it when listed newest first. raceTo is written as
            // a Long, the type the store returns for whole numbers.
            matches.document(matchId).set(mapOf("matchId" to matchId, "status" to "COMPLETE", "raceTo" to 3L, "updatedAt" to Timestamp(n.toLong(), 0)))
        }
    }

    @Test fun matchControlScoresPausesAndFinalizes() = runComposeUiTest {
        // Two entrants give a single match, so finishing it also completes the tournament, which
        // the last assertion checks.
        val tournamentId = liveTournament(listOf("Ann Able", "Ben Baker"))
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("MATCH CONTROL")
        tap("OPEN MATCH CONTROL")
        tap("START MATCH ON AUDIENCE DISPLAY")
        tap("PAUSE MATCH")
        onNodeWithText("S1-M1 PAUSED").assertExists()
        tap("RESUME MATCH")
        // Three single-point taps take player one from 0 to 3, and the saved result is then
        // expected to read 3-0.
        repeat(3) { tapFirst("+1") }
        tap("FINALISE AND RETURN TO BRACKET")
        awaitText("FINAL RESULT SAVED", substring = true)
        onNodeWithText("FINAL RESULT SAVED \u2022 3-0", substring = true).assertExists()
        val state = tournamentState(tournamentId)
        assertEquals(CloudTournamentMatchStatus.COMPLETE, state.matches.single().status)
        assertEquals(CloudTournamentStatus.COMPLETE, state.tournament!!.status)
    }

    @Test fun matchControlAssignsATable() = runComposeUiTest {
        // With four entrants and one table, only one opener starts on a table; the other waits for
        // one.
        val tournamentId = liveTournament(listOf("Ann Able", "Ben Baker", "Cy Cole", "Di Dean"), tables = 1)
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("MATCH CONTROL")
        tap("OPEN MATCH CONTROL")
        onNodeWithText("READY FOR A PHYSICAL TABLE").assertExists()
        type("Table name", "2")
        tap("ASSIGN TABLE")
        onNodeWithText("READY \u2022 TABLE", substring = true).assertExists()
        // After a second table is assigned, both openers are READY.
        assertEquals(2, tournamentState(tournamentId).matches.count { it.status == CloudTournamentMatchStatus.READY })
    }

    @Test fun noShowDeskFinalizesWithNote() = runComposeUiTest {
        val tournamentId = liveTournament(listOf("Ann Able", "Ben Baker"))
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("NO-SHOW / FORFEIT DESK")
        tap("OPEN SPRING OPEN")
        tap("NO-SHOW \u2022 BEN BAKER")
        type("Director note", "Did not arrive")
        tap("CONFIRM RESULT")
        onNodeWithText("ANN ABLE ADVANCES", substring = true).assertExists()
        val match = tournamentState(tournamentId).matches.single()
        assertEquals(CloudTournamentMatchStatus.COMPLETE, match.status)
        // A no-show finalises the match without play, so the advancing player is still at 0.
        assertEquals(0, match.playerOneScore)

        // The contract's refusals.
        val live = match.copy(status = CloudTournamentMatchStatus.LIVE, playerOneScore = 1)
        val noShow = CloudTournamentAdministrativeResultRequest(CloudTournamentAdministrativeResultType.NO_SHOW, CloudTournamentMatchSlot.PLAYER_ONE)
        assertEquals("MATCH IS ALREADY FINALIZED", CloudTournamentAdministrativeResultContract.validate(match, noShow))
        // Once any point is scored, a no-show is refused and the message directs the director to
        // forfeit instead.
        assertEquals("NO-SHOW REQUIRES AN UNPLAYED 0-0 MATCH — USE FORFEIT AFTER PLAY STARTS", CloudTournamentAdministrativeResultContract.validate(live, noShow))
        assertNull(CloudTournamentAdministrativeResultContract.validate(live, noShow.copy(type = CloudTournamentAdministrativeResultType.FORFEIT)))
        assertEquals(
            "ADMINISTRATIVE NOTE MUST BE 180 CHARACTERS OR FEWER",
            CloudTournamentAdministrativeResultContract.validate(live, noShow.copy(type = CloudTournamentAdministrativeResultType.FORFEIT, note = "x".repeat(181)))
        )
    }

    @Test fun tvTableHandsTheMatchToQuickStream() = runComposeUiTest {
        liveTournament(listOf("Ann Able", "Ben Baker"))
        var link: BilliardHutchLiveMatchLink? = null
        // onGoLive receives the link handed to streaming, so the test can inspect it without
        // leaving the screen.
        setAppContent { TournamentPortalScreen(onBackHome = {}, onGoLive = { link = it }) }
        settle()
        tap("\uD83D\uDD34 TV TABLE \u2022 STREAM MATCH")
        tap("Spring Open")
        tap("OPEN DRAFT ON TV TABLE")
        assertNotNull(link)
        assertEquals("TOURNAMENT", link!!.source)
        assertEquals("S1-M1", link!!.matchId)
        // The player id is checked only by its prefix, since the rest is created at seeding time.
        assertTrue(link!!.playerOneId.startsWith("BHL-US-"))
        assertEquals("1", link!!.tableName)
        assertTrue(link!!.isComplete)
    }

    @Test fun resultsShowStandingsAndArchive() = runComposeUiTest {
        val tournamentId = liveTournament(listOf("Ann Able", "Ben Baker"))
        completeMatch(tournamentId, "S1-M1", 3, 1)
        // The match is completed before the screen opens, so the results list already shows this
        // tournament as complete.
        assertEquals(CloudTournamentStatus.COMPLETE, tournamentState(tournamentId).tournament!!.status)
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("TOURNAMENT RESULTS")
        tap("VIEW OFFICIAL RESULT")
        onNodeWithText("1ST PLACE").assertExists()
        onNodeWithText("Ann Able", substring = true).assertExists()
        tap("ARCHIVE TOURNAMENT")
        assertEquals(CloudTournamentStatus.ARCHIVED, tournamentState(tournamentId).tournament!!.status)
    }

    @Test fun correctAResult() = runComposeUiTest {
        val tournamentId = liveTournament(listOf("Ann Able", "Ben Baker", "Cy Cole", "Di Dean"))
        completeMatch(tournamentId, "S1-M1", 3, 1)
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("CORRECT A RESULT")
        tap("Spring Open")
        tap("CORRECT THIS SCORE")
        // The second "+" node is pressed once, raising player two's score from 1 to 2, so the
        // corrected score reads 3-2.
        onAllNodesWithText("+")[1].performScrollTo().performClick()
        settle()
        type("Reason for correction", "Score sheet misread")
        tap("REVIEW CORRECTED SCORE")
        tap("CONFIRM CORRECTION")
        awaitText("CORRECTED", substring = true)
        val corrected = tournamentState(tournamentId).matches.first { it.matchId == "S1-M1" }
        assertEquals(3, corrected.playerOneScore)
        assertEquals(2, corrected.playerTwoScore)

        // A correction that would flip the winner after the next match has started is refused.
        val next = tournamentState(tournamentId).matches.first { it.matchId == corrected.winnerToMatchId }
        // The target describes the next match as LIVE at 1-0, so play has already begun there.
        val target = CloudTournamentCorrectionTarget(next.matchId, next.roundLabel, CloudTournamentMatchStatus.LIVE, next.playerOneEntrantId.orEmpty(), next.playerTwoEntrantId.orEmpty(), 1, 0)
        // Changing 3-2 to 1-3 would switch the winner, and with the next match under way the plan
        // must come back Blocked.
        val decision = CloudTournamentResultCorrectionContract.plan(corrected, null, 1, 3, "Score sheet misread", CloudTournamentStatus.LIVE, mapOf(next.matchId to target))
        assertTrue(decision is CloudTournamentCorrectionDecision.Blocked)

        // With more completed matches than the list holds (500), the one just corrected is still listed.
        seedOlderCompletedMatches(tournamentId, 500)
        var correctable = CloudTournamentCorrectableMatches()
        // The trailing () calls the returned function straight away, ending the observation once
        // the first result has been taken.
        CloudTournamentResultCorrectionRepository().observeCompletedMatches(tournamentId) { correctable = it }()
        // The seeded matches carry timestamps near the epoch, so S1-M1, the most recently updated,
        // must come first.
        assertEquals("S1-M1", correctable.matches.first().matchId)
    }

    @Test fun verifyOrRetryPlayerCredit() = runComposeUiTest {
        val tournamentId = liveTournament(listOf("Ann Able", "Ben Baker"))
        completeMatch(tournamentId, "S1-M1", 3, 0)
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("VERIFY / RETRY PLAYER CREDIT")
        tap("CHOOSE TOURNAMENT")
        // The first tap of this label opens the tool from the menu; this second one runs the check
        // for the chosen tournament.
        tap("VERIFY / RETRY PLAYER CREDIT")
        awaitText("PLAYER CREDIT SYNCED", substring = true)
        onNodeWithText("PLAYER CREDIT SYNCED \u2022 BHR \u2022 MATCH HISTORY \u2022 PASSPORT").assertExists()
        // Running the check again must not credit twice and reports the earlier processing.
        tap("VERIFY / RETRY PLAYER CREDIT")
        awaitText("ALREADY PROCESSED", substring = true)
        onNodeWithText("PLAYER CREDIT VERIFIED \u2022 ALREADY PROCESSED \u2022 NO DUPLICATE CREDIT").assertExists()

        // With more completed matches than the list holds (40), the newest one is still listed.
        seedOlderCompletedMatches(tournamentId, 40)
        var recovery = CloudTournamentPlayerCreditRecoveryState()
        CloudTournamentPlayerCreditRecoveryRepository().observeCompletedMatches(tournamentId) { recovery = it }()
        assertTrue(recovery.matches.any { it.matchId == "S1-M1" })
    }

    @Test fun bracketSimulatorScoresUndoesAndLinksToMegaCommand() = runComposeUiTest {
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("BRACKET SIMULATOR")
        type("Player names, comma separated", "Ann, Ben, Cy, Di")
        // Race to 1, so a single point ends a match, as the "1-0" final below shows.
        type("Race to", "1")
        tap("BUILD PRACTICE BRACKET")
        onNodeWithText("4 PLAYERS", substring = true).assertExists()
        tap("ASSIGN TABLE W1-M1")
        onNodeWithText("W1-M1 \u2022 TABLE 1").assertExists()
        tap("+1 ANN")
        onNodeWithText("W1-M1 FINAL \u2022 ANN WINS 1-0").assertExists()
        // Undo takes back the winning point, so the scoring button is offered again.
        tap("UNDO")
        onNodeWithText("+1 ANN").assertExists()
        tap("OPEN MEGA COMMAND")
        onNodeWithText("MEGA COMMAND").assertExists()
        onNodeWithText("FOUNDATION STATUS").performScrollTo()
        tap("RUN PEAK-LOAD SIMULATION")
        onNodeWithText("SHOW LIVE OPERATIONS").assertExists()
        tap("\u2190 BRACKET")
        onNodeWithText("BRACKET SIMULATOR").assertExists()
    }

    @Test fun bracketSimulatorSyncsEntrantsAndMatchesToTheCloud() = runComposeUiTest {
        signInDirector()
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("BRACKET SIMULATOR")
        type("Player names, comma separated", "Ann, Ben, Cy, Di, Ed, Flo")
        tap("BUILD PRACTICE BRACKET")
        tap("START CLOUD BRACKET SYNC")
        // Only one tournament exists after the sync, so single() gives its id.
        val synced = tournamentState(FirebaseFirestore.getInstance().collection("tournaments").get().result!!.documents.single().id)
        onNodeWithText("CLOUD LIVE \u2022 6 ENTRANTS \u2022 ${synced.matches.size} MATCHES").assertExists()
        assertEquals(listOf("Ann", "Ben", "Cy", "Di", "Ed", "Flo"), synced.entrants.map { it.displayName }.sorted())
        val opener = synced.matches.first { it.playerOneName.isNotBlank() && it.playerTwoName.isNotBlank() }
        // Synced entrants get ids of the form SIM- plus the uppercased name, e.g. "Di" becomes
        // "SIM-DI".
        assertEquals("SIM-${opener.playerTwoName.uppercase()}", opener.playerTwoEntrantId)
        // The pulled bracket still offers its opening matches a table.
        tap("ASSIGN TABLE ${opener.matchId}")
        onNodeWithText("CLOUD SAVED \u2022 ${opener.matchId}").assertExists()
    }

    /**
     * Shared by the two sync-order tests: four players racing to 2, so two points from Ann end
     * W1-M1.
     */
    private fun ComposeUiTest.buildFourPlayerRaceToTwoBracket() {
        signInDirector()
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("BRACKET SIMULATOR")
        type("Player names, comma separated", "Ann, Ben, Cy, Di")
        type("Race to", "2")
        tap("BUILD PRACTICE BRACKET")
    }

    @Test fun bracketSimulatorMatchPlayedToItsRaceEndsCompleteInTheCloud() = runComposeUiTest {
        buildFourPlayerRaceToTwoBracket()
        // The sync starts before any scoring, so each point goes up while the bracket is already
        // in the cloud.
        tap("START CLOUD BRACKET SYNC")
        val tournamentId = FirebaseFirestore.getInstance().collection("tournaments").get().result!!.documents.single().id
        tap("ASSIGN TABLE W1-M1")
        tap("+1 ANN")
        tap("+1 ANN")
        val synced = tournamentState(tournamentId).matches.associateBy { it.matchId }
        val opener = synced.getValue("W1-M1")
        assertEquals(CloudTournamentMatchStatus.COMPLETE, opener.status)
        assertEquals(2 to 0, opener.playerOneScore to opener.playerTwoScore)
        // The winner must appear in either slot of W2-M1, and the loser in either slot of L1-M1.
        assertTrue("SIM-ANN" in listOf(synced.getValue("W2-M1").playerOneEntrantId, synced.getValue("W2-M1").playerTwoEntrantId))
        val loser = opener.playerTwoEntrantId
        assertTrue(loser in listOf(synced.getValue("L1-M1").playerOneEntrantId, synced.getValue("L1-M1").playerTwoEntrantId))
        onNodeWithText("CLOUD SYNC ERROR", substring = true).assertDoesNotExist()
    }

    @Test fun bracketSimulatorMatchPlayedBeforeCloudSyncGoesUpComplete() = runComposeUiTest {
        buildFourPlayerRaceToTwoBracket()
        tap("ASSIGN TABLE W1-M1")
        tap("+1 ANN")
        tap("+1 ANN")
        // Here the match is finished locally before the sync, and the upload must still carry its
        // COMPLETE status and 2-0 score.
        tap("START CLOUD BRACKET SYNC")
        val tournamentId = FirebaseFirestore.getInstance().collection("tournaments").get().result!!.documents.single().id
        val opener = tournamentState(tournamentId).matches.first { it.matchId == "W1-M1" }
        assertEquals(CloudTournamentMatchStatus.COMPLETE, opener.status)
        assertEquals(2 to 0, opener.playerOneScore to opener.playerTwoScore)
        onNodeWithText("CLOUD LIVE • 4 ENTRANTS", substring = true).assertExists()
    }

    @Test fun bracketRulesAdvanceAndPlaceByes() {
        val entrants = (1..6).map { CloudTournamentEntrant("E$it", "Player $it", null, null, it, true) }
        val plan = CloudFlexibleDoubleEliminationBracketGenerator.generate(entrants, 3, 2)
        assertEquals(6, plan.entrantCount)
        // With six entrants, no generated match may hold a bye entrant id in either slot.
        assertTrue(plan.matches.none { CloudFlexibleDoubleEliminationBracketGenerator.isByeEntrantId(it.playerOneEntrantId) || CloudFlexibleDoubleEliminationBracketGenerator.isByeEntrantId(it.playerTwoEntrantId) })
        val prepared = CloudTournamentOpeningWavePlanner.prepare(plan, 2)
        // With 2 passed to prepare, exactly two openers are READY, on tables "1" and "2".
        assertEquals(2, prepared.count { it.status == CloudTournamentMatchStatus.READY })
        assertEquals(setOf("1", "2"), prepared.filter { it.status == CloudTournamentMatchStatus.READY }.map { it.tableName }.toSet())

        // A winners-side result sends the winner on and the loser down to the second-chance side.
        val four = CloudDoubleEliminationBracketGenerator.generate(entrants.take(4), 3, 2)
        val opener = four.matches.first { it.matchId == "W1-M1" }
        assertEquals("W2-M1", opener.winnerToMatchId)
        assertEquals("L1-M1", opener.loserToMatchId)
        // If player two wins the championship match, the reset rule for that slot applies.
        assertEquals(CloudTournamentMatchSlot.PLAYER_TWO, four.matches.first { it.matchId == four.championshipMatchId }.resetIfWinnerSlot)

        // Unseeded entrants give the same draw key whatever order they come in.
        val unseeded = entrants.map { it.copy(seed = null) }
        // Without seeds, reversing the entrant list must give the same key, so the key cannot
        // depend on input order.
        assertEquals(CloudTournamentBracketPublishContract.buildKey(unseeded, 3, 2), CloudTournamentBracketPublishContract.buildKey(unseeded.reversed(), 3, 2))
    }

    @Test fun payoutAndArchiveRules() {
        // 1001 cents split 50/25/15/10 gives 500, 250 and 150 to the first three places.
        val places = CloudTournamentPayoutContract.calculate(CloudTournamentPayoutInput(1001L, listOf(50, 25, 15, 10)))
        assertEquals(listOf(500L, 250L, 150L), places.take(3).map { it.amountCents })
        // The total still equals 1001, so the odd cent is kept rather than lost, and the remaining
        // 101 cents sit in the places after the third.
        assertEquals(1001L, places.sumOf { it.amountCents })
        assertEquals("$123.45", CloudTournamentPayoutContract.dollars(12345))
        // Pins the projection for these inputs and a count of 10: a 30000-cent prize pool and
        // 25000 cents collected.
        val money = CloudTournamentEntryMoneyContract.project(CloudTournamentEntryMoneyInput(2000, 500, 0, 10000), 10)
        assertEquals(30000L, money.prizePoolCents)
        assertEquals(25000L, money.totalCollectedCents)
    }

    @Test fun megaEngineGuardsTables() {
        val matches = listOf(
            MegaTableMatch("M1", "E1", "A", "B", 3, MegaMatchAssignmentStatus.ACTIVE),
            MegaTableMatch("M2", "E1", "C", "D", 3, MegaMatchAssignmentStatus.CALLED),
            MegaTableMatch("M3", "E1", "E", "F", 4, MegaMatchAssignmentStatus.ACTIVE),
        )
        // M1 (ACTIVE) and M2 (CALLED) both sit on table 3 and count as a conflict; M3 alone on
        // table 4 does not.
        assertEquals(mapOf(3 to listOf("M1", "M2")), MegaTournamentEngine.findTableConflicts(matches))
        val evacuated = MegaTournamentEngine.evacuateTable(3, matches)
        // Clearing table 3 releases only the two matches on it, in list order.
        assertEquals(listOf("M1", "M2"), evacuated.releasedMatchIds)
        // Fourteen minutes after the call is not yet enough; the review becomes due at fifteen.
        assertEquals(false, MegaTournamentEngine.isForfeitReviewDue(calledAtMinute = 0, currentMinute = 14))
        assertEquals(true, MegaTournamentEngine.isForfeitReviewDue(calledAtMinute = 0, currentMinute = 15))
    }
}
