/*
 * Covers how a player reaches a Smart Table, by launch link, typed code or scanned QR, and what
 * the screen reports in each case. Tables are made through the manager repository, so their
 * locators match what the screen resolves against the local back end started in setUp. The last
 * test calls the contract directly. resolveAssignedMatch picks the one playable match at the exact
 * table that includes the player, and parseLaunchUri and parseInput decide which inputs count as a
 * table code.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.talnetor.localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SmartTableTest {
    @Before
    fun setUp() {
        // The cloud store is reset before the back end starts, so each test begins with no tables
        // or matches.
        resetCloud()
        LocalBackend.start()
    }

    /** A director-player with a Smart Table at Corner Hall, made through the manager repository. */
    private fun createTable(name: String, directorUid: String): BilliardHutchManagedSmartTable {
        // The createTable call below passes league L1 and venue V1, the ids this seeding is relied
        // on to use.
        seedLeagueWithVenue(directorUid)
        var created: BilliardHutchManagedSmartTable? = null
        BilliardHutchSmartTableManagerRepository().createTable("L1", "V1", "Corner Hall", name) { table, _ -> created = table }
        // The !! depends on the repository calling back before createTable returns.
        return created!!
    }

    @Test
    fun launchLinkFindsMyMatchAtTheTableAndOpensVision() = runComposeUiTest {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        val table = createTable("Table 7", player.uid)
        // The match is placed at V1 and at this table's id, which are the values resolution
        // compares.
        seedTournamentMatch(player.playerId!!, venueId = "V1", tableId = table.tableId)
        var visionIdentity: BilliardHutchMatchIdentity? = null
        setAppContent {
            BilliardHutchSmartTableScreen(
                initialInput = "https://poolhall.example/t/${table.publicLocator}",
                onBack = {},
                onOpenVision = { visionIdentity = it },
                onGoLive = {},
            )
        }
        awaitText("YOUR MATCH IS HERE")
        onNodeWithText("Ana Lopez vs Ben Opp • 8-BALL • Race to 5").assertExists()
        onNodeWithText("OPEN MY MATCH IN HUTCH VISION").performScrollTo().performClick()
        // Tapping the button hands the resolved match identity to onOpenVision.
        assertEquals("M1", visionIdentity!!.matchId)
    }

    @Test
    fun typedAndScannedCodesReportNoMatchInactiveAndUnknownTables() = runComposeUiTest {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        // No match is seeded for this table, so loading its code confirms the table and nothing
        // more.
        val empty = createTable("Table 9", player.uid)
        var revoked: BilliardHutchManagedSmartTable? = null
        // A second table at the same venue, revoked at once, so its locator exists but is
        // inactive.
        BilliardHutchSmartTableManagerRepository().createTable("L1", "V1", "Corner Hall", "Table 3") { table, _ -> revoked = table }
        BilliardHutchSmartTableManagerRepository().revokeLocator(revoked!!) {}
        setAppContent { BilliardHutchSmartTableScreen(onBack = {}, onOpenVision = {}, onGoLive = {}) }
        settle()

        onNode(hasSetTextAction()).performTextInput(empty.publicLocator)
        onNodeWithText("LOAD ENTERED CODE").performScrollTo().performClick()
        awaitText("TABLE CONFIRMED • NO MATCH ASSIGNED")

        // Replacement rather than input, so the field holds only the revoked locator.
        onNode(hasSetTextAction()).performTextReplacement(revoked!!.publicLocator)
        onNodeWithText("LOAD ENTERED CODE").performScrollTo().performClick()
        awaitText("BilliardHutch table is not active.")

        // The scanner reads its result from this system property. With this locator in app-scheme
        // form, the screen must report the QR as not a valid code.
        System.setProperty("talnetor.scanner.qr", "billiardhutch://table/NoSuchTable123456")
        onNodeWithText("SCAN TABLE QR").performScrollTo().performClick()
        awaitText("THAT QR IS NOT A VALID BILLIARDHUTCH SMART TABLE CODE")
        // In https form the same locator gets past the code check and fails only at lookup, which
        // gives a different message.
        System.setProperty("talnetor.scanner.qr", "https://poolhall.example/t/NoSuchTable123456")
        onNodeWithText("SCAN TABLE QR").performScrollTo().performClick()
        awaitText("BilliardHutch table code is not registered.")
    }

    @Test
    fun resolutionMatchesOnlyMyPlayableMatchAtThisExactTable() {
        // The arguments in order are public locator, venue id, table id, venue name and table
        // name.
        val table = BilliardHutchResolvedTable("Locator1234567", "V1", "TBL-1", "Corner Hall", "Table 7")
        // The defaults give a playable match at TBL-1 between ME and YOU, so each call changes
        // only what its case needs.
        fun candidate(matchId: String, tableId: String = "TBL-1", playable: Boolean = true, players: Pair<String, String> = "ME" to "YOU") =
            BilliardHutchTableMatchCandidate(
                BilliardHutchMatchIdentity.fromWire("tournament", "T1", matchId)!!, "V1", tableId, players.first, players.second, playable,
            )
        fun status(vararg candidates: BilliardHutchTableMatchCandidate, activeTable: BilliardHutchResolvedTable = table, player: String = "ME") =
            BilliardHutchSmartTableContract.resolveAssignedMatch(activeTable, player, candidates.toList()).status

        // M2 sits at TBL-2, so only M1 qualifies and is returned.
        val found = BilliardHutchSmartTableContract.resolveAssignedMatch(table, "ME", listOf(candidate("M1"), candidate("M2", tableId = "TBL-2")))
        assertEquals(BilliardHutchSmartTableResolutionStatus.MATCH_FOUND, found.status)
        assertEquals("M1", found.matchIdentity!!.matchId)
        // One match is not playable and the other does not include ME, which leaves none.
        assertEquals(BilliardHutchSmartTableResolutionStatus.NO_ASSIGNED_MATCH, status(candidate("M1", playable = false), candidate("M2", players = "A" to "B")))
        // A blank player id matches no one, even when a candidate is otherwise valid.
        assertEquals(BilliardHutchSmartTableResolutionStatus.NO_ASSIGNED_MATCH, status(candidate("M1"), player = " "))
        // ME plays in both matches, once in each seat, so resolution refuses to choose.
        assertEquals(BilliardHutchSmartTableResolutionStatus.AMBIGUOUS_MATCH, status(candidate("M1"), candidate("M2", players = "YOU" to "ME")))
        // An inactive table takes precedence over a valid candidate.
        assertEquals(BilliardHutchSmartTableResolutionStatus.TABLE_INACTIVE, status(candidate("M1"), activeTable = table.copy(active = false)))
        // A table whose venue name has been emptied is rejected before any candidate is looked at.
        assertThrows(IllegalArgumentException::class.java) { status(activeTable = table.copy(venueName = "")) }
        // Launch links: the app scheme, the https table link and a bare locator; anything else is refused.
        assertEquals("Locator1234567", BilliardHutchSmartTableContract.parseLaunchUri("billiardhutch://table/Locator1234567")!!.publicLocator)
        assertEquals("Locator1234567", BilliardHutchSmartTableContract.parseLaunchUri("https://poolhall.example/t/Locator1234567")!!.publicLocator)
        // The https form is accepted only on the table-link host; the same path on any other host
        // gives null.
        assertEquals(null, BilliardHutchSmartTableContract.parseLaunchUri("https://evil.example/t/Locator1234567"))
        // A bare string this short is not taken as a locator.
        assertEquals(null, BilliardHutchSmartTableContract.parseInput("short"))
    }
}
