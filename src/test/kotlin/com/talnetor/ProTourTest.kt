/*
 * Tests for the pro tour portal and its ranking, tour card, world-field and Q School rules. The UI
 * tests seed Firestore directly or through repositories, then move through the portal menus with
 * open and back. The unit tests call the engines and planners with hand-built candidates and
 * results, and check the boundaries, ordering and id normalization they apply. Player ids seeded
 * in lower or mixed case are expected back upper-cased.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProTourTest {
    @Before fun setUp() = resetCloud()

    @Test
    fun portalShowsItsModesAndTheOfficialRecordsOfTheSeason() = runComposeUiTest {
        val uid = signUpPlayer("director@example.com", "Dana Director").uid
        // Official records are written before the screen is set, so they are already present when
        // it first loads.
        seedOfficialRecords()
        val approved = createEvent(uid, "Austin Pro Open")
        createEvent(uid, "Pending Draft Open")
        // Both events are created PENDING. Approving one by a direct update lets the schedule
        // check below show it while the other stays hidden.
        FirebaseFirestore.getInstance().collection("tournaments").document(approved).update("bhptSanctionStatus", "APPROVED")
        setAppContent { BilliardHutchProTourScreen() }
        settle()

        open("PRO TOUR COMMAND")
        // Clicking CLOSE PLAYER CHECK-IN turns the button into OPEN PLAYER CHECK-IN.
        onNodeWithText("CLOSE PLAYER CHECK-IN").performClick()
        onNodeWithText("OPEN PLAYER CHECK-IN").assertExists()
        back()
        open("BHPT RANKINGS")
        onNodeWithText("#1  Ada Champion").assertExists()
        // 301 is the points for a PRO_250 win, the same figure
        // qSchoolStandingsAndOfficialRankingPoints gets from the ledger contract for Ada.
        onNodeWithText("301").assertExists()
        onNodeWithText("#2  Bo Runnerup").assertExists()
        back()
        open("TOUR CARD ROSTER")
        // Comes from the C-ada tour card, seeded with source BHPT Q SCHOOL.
        onNodeWithText("EARNED • BHPT Q SCHOOL").assertExists()
        back()
        open("WORLD CHAMPIONSHIP FIELD")
        // The single seeded seat, S-ada, gives one qualified player with reason BHPT MAJOR
        // CHAMPION.
        onNodeWithText("1 QUALIFIED PLAYERS").assertExists()
        onNodeWithText("QUALIFIED • BHPT MAJOR CHAMPION").assertExists()
        back()
        open("OFFICIAL TOUR SCHEDULE")
        onNodeWithText("Austin Pro Open").assertExists()
        assertTrue(onAllNodesWithText("Pending Draft Open").fetchSemanticsNodes().isEmpty())
        back()
        open("Q SCHOOL")
        // No Q School results are seeded, so the portal shows its empty-board message.
        onNodeWithText("NO FAKE Q SCHOOL BOARD").assertExists()
    }

    @Test
    fun directorCreatesASanctionedEventAfterTheRefusalsAndOpensTournaments() = runComposeUiTest {
        var openedTournaments = 0
        setAppContent { BilliardHutchProTourScreen(onOpenTournamentCenter = { openedTournaments++ }) }
        onNodeWithText("PRO TOUR COMMAND").performClick()
        settle()
        // Before any sign-up the command view shows the sign-in message. Signing up afterwards
        // updates it without setting the content again.
        onNodeWithText("SIGN IN REQUIRED").assertExists()
        val uid = signUpPlayer("director@example.com", "Dana Director").uid
        settle()

        onNodeWithText("CREATE BHPT EVENT").performScrollTo().performClick()
        settle()
        // Validation runs in order: dates are checked first, then the venue, and nothing is stored
        // until both pass.
        onNodeWithText("ENTER VALID START AND END DATES AS YYYY-MM-DD").assertExists()
        typeInto("Start", "2026-05-01")
        typeInto("End", "2026-05-03")
        onNodeWithText("CREATE BHPT EVENT").performScrollTo().performClick()
        settle()
        onNodeWithText("BHPT EVENT VENUE IS REQUIRED").assertExists()
        typeInto("Venue", "Hutch Hall")
        typeInto("City", "Austin")
        onNodeWithText("CREATE BHPT EVENT").performScrollTo().performClick()
        settle()

        // single() also proves that the two refused attempts wrote no tournament documents.
        val stored = FirebaseFirestore.getInstance().collection("tournaments").get().result.documents.single()
        onNodeWithText("SUCCESS • BHPT EVENT CREATED • TOURNAMENT ID ${stored.id}").assertExists()
        assertEquals(true, stored.getBoolean("bhptEvent"))
        assertEquals("PENDING", stored.getString("bhptSanctionStatus"))
        assertEquals("DRAFT", stored.getString("status"))
        assertEquals(listOf(uid), stored.get("directorUids"))
        assertEquals("Hutch Hall", stored.getString("venue"))
        // maxEntrants 64, defaultRaceTo 7, REAL8 and BHPT-FOUNDING were never typed, so they come
        // from the form itself.
        assertEquals(64L, stored.getLong("maxEntrants"))
        assertEquals(7L, stored.getLong("defaultRaceTo"))
        assertEquals("REAL8", stored.getString("disciplineCode"))
        assertEquals("BHPT-FOUNDING", stored.getString("bhptSeasonId"))
        onNodeWithText("OPEN TOURNAMENT CENTER").performScrollTo().performClick()
        assertEquals(1, openedTournaments)
    }

    @Test
    fun tourCardAndWorldChampionshipQualification() {
        val engine = BilliardHutchProTourQualificationEngine
        // championExemption outweighs a Q School finish of 1, and the lowercase id comes back as
        // BHL-1.
        val exempt = engine.tourCardDecision(BhptTourCardCandidate("bhl-1", qSchoolFinish = 1, championExemption = true))
        assertEquals(BhptTourCardStatus.EXEMPT to "CHAMPION EXEMPTION", exempt.status to exempt.qualificationSource)
        assertEquals("BHL-1", exempt.playerId)
        // A previous-season rank of 32 gives PROTECTED even alongside a Q School win.
        assertEquals(BhptTourCardStatus.PROTECTED, engine.tourCardDecision(BhptTourCardCandidate("p", previousSeasonBhptRank = 32, qSchoolFinish = 1)).status)
        assertEquals("BHPT Q SCHOOL", engine.tourCardDecision(BhptTourCardCandidate("p", qSchoolFinish = 16)).qualificationSource)
        // A Q School finish of 16 still earns a card, but 17 does not; with rank 33 the player is
        // also unprotected, stays QUALIFYING and is not qualified.
        val outside = engine.tourCardDecision(BhptTourCardCandidate("p", qSchoolFinish = 17, previousSeasonBhptRank = 33))
        assertFalse(outside.qualified)
        assertEquals(BhptTourCardStatus.QUALIFYING, outside.status)
        // Reasons come out in this order, and the continental finish of 5 adds none.
        assertEquals(
            listOf("PROTECTED BHPT RANKING", "BHPT MAJOR CHAMPION", "WORLD FINAL QUALIFIER"),
            engine.worldChampionshipDecision(BhptWorldChampionshipCandidate("p", bhptRank = 3, majorChampion = true, continentalChampionshipFinish = 5, worldFinalQualifierFinish = 16)).qualificationReasons
        )
        // Rank 33 together with a challenger season rank of 9 earns no seat.
        assertFalse(engine.worldChampionshipDecision(BhptWorldChampionshipCandidate("p", bhptRank = 33, challengerSeasonRank = 9)).qualified)

        val ada = BhptQualificationIdentity("bhl-ada", "Ada Champion", "us")
        val bo = BhptQualificationIdentity("BHL-BO", "Bo Runnerup", "GB")
        // Bo's Q School finish of 30 earns no card. Ada's two entries, one with a lowercase id,
        // merge into a single card carrying the stronger EXEMPT status.
        val cards = BhptSeasonQualificationPlanner.tourCardPlan(
            "bhpt-founding",
            listOf(
                BhptTourCardPlanningCandidate(ada, qSchoolFinish = 2),
                BhptTourCardPlanningCandidate(bo, qSchoolFinish = 30),
                BhptTourCardPlanningCandidate(ada.copy(playerId = "BHL-ADA"), championExemption = true)
            ),
            validFromMillis = 1_000L,
            validUntilMillis = 2_000L
        )
        assertEquals(1, cards.size)
        assertEquals(BhptTourCardStatus.EXEMPT, cards.single().status)
        // The card id joins the upper-cased season and player id, giving BHPT-FOUNDING-BHL-ADA.
        // The country us comes back as US.
        assertEquals("BHPT-FOUNDING-BHL-ADA", cards.single().cardId)
        assertEquals("US", cards.single().countryCode)
        val field = BhptSeasonQualificationPlanner.worldFieldPlan(
            "BHPT-FOUNDING",
            listOf(
                BhptWorldSeatPlanningCandidate(bo, challengerSeasonRank = 1),
                BhptWorldSeatPlanningCandidate(ada, bhptRank = 1, majorChampion = true)
            )
        )
        // The input lists Bo before Ada, yet Ada's seat comes first. Her reason is BHPT MAJOR
        // CHAMPION rather than her rank of 1. Bo's challenger rank of 1 gives CHALLENGER SEASON
        // LEADER.
        assertEquals(listOf("BHL-ADA" to "BHPT MAJOR CHAMPION", "BHL-BO" to "CHALLENGER SEASON LEADER"), field.map { it.playerId to it.qualificationReason })
    }

    @Test
    fun qSchoolStandingsAndOfficialRankingPoints() {
        // Rows are ordered by the third argument. The tie at 2 is broken by the last value, so
        // b1's 95 goes ahead of b2's 70, while d's 99 does not lift it above positions 1 to 3.
        val qSchool = BhptQSchoolEngine.standings(
            listOf(
                BhptQSchoolResult("c", "Cy", 3, 32, 90),
                BhptQSchoolResult("a", "Ann", 1, 32, 80),
                BhptQSchoolResult("b2", "Bea", 2, 32, 70),
                BhptQSchoolResult("b1", "Bob", 2, 32, 95),
                BhptQSchoolResult("d", "Dee", 5, 32, 99)
            ),
            tourCardsAvailable = 2
        )
        assertEquals(listOf("A", "B1", "B2", "C", "D"), qSchool.map { it.playerId })
        // With two cards available the first two rows get TOUR_CARD, the next row is CUT_LINE and
        // every row after it is OUTSIDE_CUT.
        assertEquals(
            listOf(BhptQSchoolProjection.TOUR_CARD, BhptQSchoolProjection.TOUR_CARD, BhptQSchoolProjection.CUT_LINE, BhptQSchoolProjection.OUTSIDE_CUT, BhptQSchoolProjection.OUTSIDE_CUT),
            qSchool.map { it.projection }
        )
        // Rebuilt with equal last values, B1 and B2 tie completely, so B1 takes the second card by
        // staying ahead in the given order.
        assertEquals(listOf("A", "B1"), BhptQSchoolEngine.cardsEarned(qSchool.map { BhptQSchoolResult(it.playerId, it.displayName, it.position, 32, 50) }, 2).map { it.playerId })

        val standings = BhptOfficialLedgerContract.officialStandings(
            listOf(
                result("r1", "E1", "bhl-ada", "Ada Champion", 1, BhptEventClass.PRO_250),
                result("r2", "E1", "BHL-BO", "Bo Runnerup", 2, BhptEventClass.PRO_250),
                result("r3", "E2", "BHL-BO", "Bo Runnerup", 1, BhptEventClass.MAJOR_1000, BhptEventType.MAJOR)
            )
        )
        // Bo ranks first with two events, ahead of Ada's single win.
        assertEquals(listOf("BHL-BO" to 1, "BHL-ADA" to 2), standings.map { it.row.playerId to it.rank })
        assertEquals(301, standings[1].row.tourPoints)
        // Bo's total is 160 + 50 + 2 * 301 = 812, against Ada's 301 from one PRO_250 win, which
        // gives the order checked above.
        assertEquals(160 + 50 + 2 * 301, standings[0].row.tourPoints)
        assertEquals(1, standings[0].row.majorsWon)
        assertEquals(2, standings[0].row.eventsPlayed)
    }

    /**
     * Fixes the season, field size 64, NINE_BALL and 90 verified percent, so only the event,
     * player, finish, class and type vary between records.
     */
    private fun result(
        id: String, event: String, playerId: String, name: String, finish: Int,
        eventClass: BhptEventClass, type: BhptEventType = BhptEventType.PRO_TOUR
    ) = BhptOfficialResultRecord(
        resultId = id, seasonId = "BHPT-FOUNDING", tournamentId = "T-$event", eventId = event, eventName = "Event $event",
        playerId = playerId, displayName = name, finishingPosition = finish, fieldSize = 64, eventClass = eventClass,
        eventType = type, discipline = HutchRatingDiscipline.NINE_BALL, verifiedMatchPercent = 90, publishedAtMillis = 1L
    )

    private fun ComposeUiTest.open(menu: String) {
        onNodeWithText(menu).performScrollTo().performClick()
        settle()
    }

    private fun ComposeUiTest.back() {
        // Back does not settle; the next open settles after its own click.
        onNodeWithText("BACK TO BILLIARDHUTCH PRO TOUR").performScrollTo().performClick()
    }

    private fun ComposeUiTest.typeInto(label: String, text: String) {
        // performTextInput adds to the field's current text rather than replacing it.
        onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
    }

    /** Published records as the official ledger holds them; the client has no way to write them. */
    private fun seedOfficialRecords() {
        val db = FirebaseFirestore.getInstance()
        // Each player id maps to a display name and a finishing position. Ids are lowercase here,
        // while the screen checks match on display names.
        listOf("bhl-ada" to ("Ada Champion" to 1), "bhl-bo" to ("Bo Runnerup" to 2)).forEach { (player, nameAndFinish) ->
            db.collection("bhptOfficialResults").document("R-$player").set(
                mapOf(
                    "seasonId" to "BHPT-FOUNDING", "tournamentId" to "T-1", "eventId" to "E-1", "eventName" to "Founding Open",
                    "playerId" to player, "displayName" to nameAndFinish.first, "finishingPosition" to nameAndFinish.second,
                    "fieldSize" to 64, "eventClass" to "PRO_250", "eventType" to "PRO_TOUR", "discipline" to "NINE_BALL",
                    "verifiedMatchPercent" to 95, "publishedAtMillis" to 5L
                )
            )
        }
        // A record under season BHPT-2027 sits beside the founding-season ones, and it has no
        // publishedAtMillis.
        db.collection("bhptOfficialResults").document("R-other-season").set(
            mapOf("seasonId" to "BHPT-2027", "tournamentId" to "T-9", "eventId" to "E-9", "eventName" to "Later Open",
                "playerId" to "bhl-zed", "displayName" to "Zed Later", "finishingPosition" to 1, "fieldSize" to 64,
                "eventClass" to "PRO_250", "eventType" to "PRO_TOUR", "discipline" to "NINE_BALL")
        )
        // The tour card and the world seat use the upper-case id BHL-ADA. They back the TOUR CARD
        // ROSTER and WORLD CHAMPIONSHIP FIELD checks.
        db.collection("bhptTourCards").document("C-ada").set(
            mapOf("seasonId" to "BHPT-FOUNDING", "playerId" to "BHL-ADA", "displayName" to "Ada Champion", "countryCode" to "US",
                "status" to "ACTIVE", "qualificationSource" to "BHPT Q SCHOOL", "validFromMillis" to 1_000L, "validUntilMillis" to 2_000L)
        )
        db.collection("bhptWorldChampionshipSeats").document("S-ada").set(
            mapOf("seasonId" to "BHPT-FOUNDING", "playerId" to "BHL-ADA", "displayName" to "Ada Champion", "countryCode" to "US",
                "qualificationReason" to "BHPT MAJOR CHAMPION")
        )
    }

    /** Creates a BHPT event through the app's repository (sanction PENDING) and returns its tournament id. */
    private fun createEvent(uid: String, name: String): String {
        // Reads the player id stored by the profile save, so signUpPlayer must already have run
        // for this uid.
        val playerId = FirebaseFirestore.getInstance().collection("players").document(uid).get().result.getString("playerId")
        val session = CloudAccountSession(uid, "director@example.com", playerId, "Dana Director", "Austin", "TX", "US", profileComplete = true)
        val start = 1_780_000_000_000L
        // The event id is built by BhptEventIdFactory from season, name, country and start, so the
        // two events in one test differ only by name. The end is start plus 86_400_000 ms, one day
        // later.
        val plan = BhptTournamentLaunchPlan(
            event = BhptEvent(
                BhptEventIdFactory.create("BHPT-FOUNDING", name, "US", start), "BHPT-FOUNDING", name, BhptEventType.PRO_TOUR,
                BhptEventClass.PRO_250, HutchRatingDiscipline.NINE_BALL, start, start + 86_400_000L, "Hutch Hall", "Austin",
                "TX", "US", 64, true
            ),
            tableCount = 8,
            defaultRaceTo = 9
        )
        var created: String? = null
        // An error is rethrown as AssertionError inside the callback, failing the test with the
        // repository's message. created!! fails if the callback never ran.
        CloudBhptTournamentRepository().createBhptEvent(session, plan) { id, error -> created = id; if (error != null) throw AssertionError(error) }
        return created!!
    }
}
