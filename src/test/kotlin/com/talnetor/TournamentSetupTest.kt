/*
 * Tests setting up a tournament, from creation through registration, roster lock and check-in to
 * launching the bracket. Also defines the tap and type helpers that the operations tests share.
 * The UI tests render TournamentPortalScreen, drive it by visible text, then read the stored
 * documents or tournamentState to confirm what was saved. The rule tests call the setup,
 * lifecycle, placement, money and launch contracts directly with built inputs.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) {
    // onNodeWithText requires exactly one match, so labels shared by several nodes go through
    // tapFirst instead; scrolling first lets controls below the fold be clicked.
    onNodeWithText(text).performScrollTo().performClick()
    settle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, value: String) {
    // A field is found by its label together with the set-text action, so a button or heading with
    // the same words is not picked. Clearing it first replaces any default value instead of
    // appending to it.
    val field = onNode(hasSetTextAction() and hasText(label))
    field.performScrollTo()
    field.performTextClearance()
    field.performTextInput(value)
    settle()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TournamentSetupTest {
    /**
     * Only the cloud is reset; these tests do not start LocalBackend.
     */
    @Before fun setUp() = resetCloud()

    @Test fun createTournamentAndOpenRegistration() = runComposeUiTest {
        signInDirector()
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("CREATE TOURNAMENT \u2022 PLAYERS SIGN UP")
        onNodeWithText("NEXT \u2022 TOURNAMENT NAME").assertExists()
        type("Tournament name", "Spring Open")
        type("Venue", "Corner Hall")
        type("City", "Austin")
        type("Country", "us")
        // Each picker opens on its heading, and the choice is then taken by its visible label.
        tap("GAME"); tap("9-Ball")
        tap("FORMAT"); tap("Double Elimination")
        tap("DRAW / SEEDING"); tap("Random Draw")
        tap("ENTRANTS")
        type("Max entrants", "16"); type("Tables", "4"); type("Race to", "5")
        tap("MONEY")
        type("Entry fee", "20"); type("Greens fee", "5"); type("Tournament fee", "0"); type("Added money", "100")
        tap("PAYOUTS")
        // 50 + 30 + 10 totals 90, which the review refuses; the retry with 50 + 30 + 20 makes 100.
        type("Paid places", "3"); tap("PERCENTAGE"); type("Payout percentages (e.g. 50,30,20)", "50,30,10")
        tap("REVIEW & CREATE TOURNAMENT")
        onNodeWithText("PAYOUT PERCENTAGES MUST TOTAL 100%").assertExists()
        tap("PAYOUTS"); type("Payout percentages (e.g. 50,30,20)", "50,30,20")
        tap("REVIEW & CREATE TOURNAMENT")
        tap("CREATE TOURNAMENT & OPEN REGISTRATION")
        onNodeWithText("REGISTRATION OPEN \u2022 SPRING OPEN \u2022 PLAYERS CAN SIGN UP").assertExists()
        // After the reset only this tournament exists, so single() finds it.
        val stored = FirebaseFirestore.getInstance().collection("tournaments").get().result!!.documents.single()
        assertEquals("REGISTRATION_OPEN", stored.getString("status"))
        // The "9-Ball" choice is stored as 9BALL, and the 20 dollar entry fee as 2000 cents.
        assertEquals("9BALL", stored.getString("disciplineCode"))
        assertEquals(2000L, stored.getLong("entryFeeCents"))
        // The prize pool is projected on the full field: 16 × 2000 + 10000 added money = 42000
        // cents.
        assertEquals(42000L, stored.getLong("prizePoolCents"))
    }

    @Test fun registerPlayerWithoutApp() = runComposeUiTest {
        val tournamentId = openTournament(signInDirector())
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("REGISTER PLAYER \u2022 NO APP YET")
        tap("Spring Open")
        type("Player full name", "Maria Gomez"); type("City", "Austin"); type("State/region", "TX"); type("Country", "US")
        // The first walk-in on an empty roster gets seed 1 and a new player id with the BHL-US-
        // prefix.
        tap("CREATE BHL ID + ADD TO ROSTER")
        onNodeWithText("REGISTERED \u2022 MARIA GOMEZ \u2022 SEED 1").assertExists()
        onNodeWithText("PLAYER CARD STARTED").assertExists()
        val entrant = tournamentState(tournamentId).entrants.single()
        assertTrue(entrant.playerId!!.startsWith("BHL-US-"))
        assertEquals(1, entrant.seed)

        // Anyone who is not a director of the event is refused.
        signInDirector("stranger@hall.example")
        // The new sign-in replaces the director as the current user, and the refusal arrives as
        // the callback's message.
        var error: String? = null
        CloudTournamentOperatorRegistrationRepository().registerPlayerForFirstEvent(
            tournamentId, TournamentOperatorPlayerInput("Luis Perez", "Austin", "TX", "US"), 2, 1
        ) { _, message -> error = message }
        assertEquals("TOURNAMENT DIRECTOR ACCESS REQUIRED", error)
    }

    @Test fun buildRosterFromRegisteredPlayers() = runComposeUiTest {
        // The player account is created and signed out before the director signs in, so the
        // registry search below can find it by name.
        val ana = signInDirector("ana@hall.example", "Ana Lopez").also { FirebaseAuth.getInstance().signOut() }
        // Only players cleared as eligible can be registered by the director.
        FirebaseFirestore.getInstance().collection("players").document(ana.uid).update("eligibility", "ELIGIBLE")
        // maxEntrants of 2 bounds the seeds checked later, so seed 3 is refused as outside 1-2.
        val tournamentId = openTournament(signInDirector(), maxEntrants = 2)
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("TOURNAMENT ROSTER")
        tap("MANAGE ROSTER")
        type("PLAYER ID, NAME, OR LOCATION", "Ana")
        tap("SEARCH PLAYER REGISTRY")
        tap("REGISTER \u2022 SEED 1")
        assertEquals(1, tournamentState(tournamentId).entrants.size)

        val registration = CloudTournamentRegistrationRepository()
        val player = tournamentState(tournamentId).entrants.single()
        var error: String? = null
        // Re-registering the same entrant is refused, a different player at seed 2 is accepted,
        // and a third player at seed 3 exceeds the two-player limit.
        registration.registerNewEntrant(tournamentId, CloudTournamentEntrantInput(player.entrantId, player.displayName, player.playerId, seed = 2), 1) { error = it }
        assertEquals("PLAYER IS ALREADY REGISTERED", error)
        registration.registerNewEntrant(tournamentId, CloudTournamentEntrantInput("BHL-US-OTHER", "Other Player", "BHL-US-OTHER", seed = 2), 1) { error = it }
        assertNull(error)
        registration.registerNewEntrant(tournamentId, CloudTournamentEntrantInput("BHL-US-THIRD", "Third Player", "BHL-US-THIRD", seed = 3), 2) { error = it }
        assertEquals("SEED MUST BE BETWEEN 1 AND 2", error)
    }

    @Test fun lockRosterAndStartCheckIn() = runComposeUiTest {
        val tournamentId = openTournament(signInDirector())
        registerWalkIns(tournamentId, listOf("Ann Able", "Ben Baker", "Cy Cole"))
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        // The first tap opens the tool, OPEN picks the tournament, and the second tap on the same
        // label locks the roster.
        tap("LOCK ROSTER & START CHECK-IN")
        tap("OPEN")
        tap("LOCK ROSTER & START CHECK-IN")
        onNodeWithText("ROSTER LOCKED \u2022 REGISTRATION ORDER \u2022 CHECK-IN IS OPEN").assertExists()
        val state = tournamentState(tournamentId)
        assertEquals(CloudTournamentStatus.CHECK_IN, state.tournament!!.status)
        // Registration-order placement keeps seeds 1-3 for the three walk-ins.
        assertEquals(listOf(1, 2, 3), state.entrants.mapNotNull { it.seed }.sorted())
    }

    @Test fun rosterLockChecksAndSeedPlacement() {
        val summary = CloudTournamentSummary("T1", "Open", "Hall", "Austin", "US", CloudTournamentFormat.DOUBLE_ELIMINATION,
            CloudTournamentStatus.REGISTRATION_OPEN, 16, 2, 3, "u", listOf("u"))
        fun entrant(id: String, seed: Int?) = CloudTournamentEntrant(id, "Player $id", "BHL-US-$id", null, seed, false)
        fun lock(vararg entrants: CloudTournamentEntrant) =
            CloudTournamentLifecycleContract.evaluateRosterLock(CloudTournamentState(summary, entrants.toList(), loading = false, live = true))
        // One player is below the 2-64 field size, and a repeated seed is refused. Seeds 2 and 1
        // can lock whatever their list order, while seeds 1 and 3 leave a gap and cannot.
        assertEquals("FIRST EVENT FIELD MUST HAVE 2-64 PLAYERS", lock(entrant("A", 1)).message)
        assertEquals("EVERY ENTRANT MUST HAVE A UNIQUE SEED", lock(entrant("A", 1), entrant("B", 1)).message)
        assertTrue(lock(entrant("A", 2), entrant("B", 1)).canLockRoster)
        assertEquals(false, lock(entrant("A", 1), entrant("B", 3)).canLockRoster)

        val field = listOf(entrant("C", 3), entrant("A", 1), entrant("B", 2))
        // Registration order follows the existing seeds, not the list order, so C3, A1, B2 comes
        // back as A, B, C.
        assertEquals(listOf("A", "B", "C"), TournamentBracketPlacementContract.assignSeeds(field, TournamentBracketPlacementMode.REGISTRATION_ORDER).map { it.entrantId })
        // With the fixed seed 42 the draw still yields seeds 1-3, and reversing the input gives
        // the same result, so the draw does not depend on input order.
        val drawn = TournamentBracketPlacementContract.assignSeeds(field, TournamentBracketPlacementMode.RANDOM_DRAW, 42L)
        assertEquals(listOf(1, 2, 3), drawn.map { it.seed })
        assertEquals(drawn, TournamentBracketPlacementContract.assignSeeds(field.reversed(), TournamentBracketPlacementMode.RANDOM_DRAW, 42L))
    }

    @Test fun setupMoneyAndLaunchRules() {
        // Eight entrants at 2000 cents plus 10000 added project 26000 cents. Fixed payouts of
        // 20000 + 6000 fit exactly, while 20000 + 7000 = 27000 exceed the pool.
        val ready = PremiumTournamentSetup("Spring Open", "Hall", "Austin", "US", "REAL8", CloudTournamentFormat.SINGLE_ELIMINATION,
            TournamentBracketPlacementMode.RANDOM_DRAW, 8, 2, 3, 2000, 500, 0, 10000, 2, PremiumTournamentPayoutMode.FIXED_AMOUNT,
            payoutFixedAmountsCents = listOf(20000, 6000))
        assertNull(PremiumTournamentSetupContract.validate(ready))
        assertEquals("SET TOURNAMENT NAME", PremiumTournamentSetupContract.validate(ready.copy(tournamentName = " ")))
        assertEquals("MONEY VALUES CANNOT BE NEGATIVE", PremiumTournamentSetupContract.validate(ready.copy(greensFeeCents = -1)))
        assertEquals("FIXED PAYOUTS EXCEED PROJECTED PRIZE POOL", PremiumTournamentSetupContract.validate(ready.copy(payoutFixedAmountsCents = listOf(20000, 7000))))
        // "$1,234.5" parses to 123450 cents with the dollar sign and comma dropped, while three
        // decimal places give null.
        assertEquals(123450L, TournamentMoneyText.parseCents("$1,234.5"))
        assertNull(TournamentMoneyText.parseCents("12.345"))
        // With seeds 1 and 2 taken out of 8, the next free seed is 3.
        assertEquals(3, CloudTournamentRegistrationContract.nextAvailableSeed(listOf(
            CloudTournamentEntrant("A", "A", null, null, 1, false), CloudTournamentEntrant("B", "B", null, null, 2, false)), 8))

        // Launch readiness: every blocker is listed, and a 6-player single-elimination field needs byes.
        val summary = CloudTournamentSummary("T1", "Open", "Hall", "Austin", "US", CloudTournamentFormat.SINGLE_ELIMINATION,
            CloudTournamentStatus.CHECK_IN, 16, 2, 3, "u", listOf("u"))
        // Only entrant 6 is not checked in, so the single blocker is one check-in.
        val field = (1..6).map { CloudTournamentEntrant("E$it", "Player $it", null, null, it, it != 6) }
        val waiting = CloudTournamentFirstEventLaunchContract.evaluate(CloudTournamentState(summary, field, loading = false, live = true))
        assertEquals(listOf("1 PLAYER STILL NEED CHECK-IN"), waiting.blockers)
        val ready6 = CloudTournamentFirstEventLaunchContract.evaluate(CloudTournamentState(summary, field.map { it.copy(checkedIn = true) }, loading = false, live = true))
        assertTrue(ready6.canBuildBracket)
        // A six-player single-elimination field needs 6 − 1 = 5 matches, and two of them are ready
        // at the start.
        assertEquals(5, ready6.projectedMatchCount)
        assertEquals(2, ready6.openingReadyMatchCount)
    }

    @Test fun checkInAndLaunchTheBracket() = runComposeUiTest {
        val tournamentId = openTournament(signInDirector())
        registerWalkIns(tournamentId, listOf("Ann Able", "Ben Baker", "Cy Cole", "Di Dean"))
        // The roster is locked without checking anyone in, so the launch screen starts with all
        // four players waiting.
        CloudTournamentLifecycleRepository().lockRosterWithPlacement(
            tournamentId, tournamentState(tournamentId).entrants, TournamentBracketPlacementMode.REGISTRATION_ORDER
        ) { assertNull(it) }
        setAppContent { TournamentPortalScreen(onBackHome = {}) }
        settle()
        tap("TOURNAMENT LAUNCH \u2022 UP TO 64 PLAYERS")
        tap("OPEN SPRING OPEN")
        onNodeWithText("4 PLAYERS STILL NEED CHECK-IN").assertExists()
        listOf("ANN ABLE", "BEN BAKER", "CY COLE", "DI DEAN").forEach { tap("CHECK IN $it") }
        // Building the bracket makes the event LIVE with at least one READY match and writes
        // documents to matchAssignments.
        tap("BUILD BRACKET & GO LIVE")
        onNodeWithText("EVENT IS LIVE", substring = true).assertExists()
        val state = tournamentState(tournamentId)
        assertEquals(CloudTournamentStatus.LIVE, state.tournament!!.status)
        assertTrue(state.matches.any { it.status == CloudTournamentMatchStatus.READY })
        val assignments = FirebaseFirestore.getInstance().collection("matchAssignments").get().result!!.documents
        assertTrue(assignments.isNotEmpty())
    }
}
