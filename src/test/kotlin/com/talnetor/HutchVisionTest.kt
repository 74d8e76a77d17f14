/*
 * Drives Hutch Vision against a seeded league match: table calibration, saving the camera guide,
 * starting the vision match, requesting a director and going live. seedLeagueMatch writes the
 * assignment through CloudMyMatchRepository and returns the match identity, which the screen
 * receives as preferredMatchIdentity. The middle test stores a calibrated session and live stream
 * evidence on disk first, so the screen can show the verified state without any taps. The last
 * test checks the calibration rule on HutchVisionContract alone.
 */
package com.talnetor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HutchVisionTest {
    @Before fun setUp() = resetCloud()

    /** A league director-player with a league match at Corner Hall's Table 7. */
    private fun seedLeagueMatch(): Pair<CloudAccountSession, BilliardHutchMatchIdentity> {
        val player = signUpPlayer("ana@hall.example", "Ana Lopez")
        seedLeagueWithVenue(player.uid)
        // venueId V1 and tableId TBL-7 tie this assignment to the venue seeded for league L1. The
        // saved camera profile later appears under key CAM-TBL-7. playerOneId is the signed-up
        // player's own Player ID.
        val input = CloudMatchAssignmentInput(
            assignmentId = CloudLeagueContract.assignmentId("L1", "M1"), source = CloudMatchAssignmentSource.LEAGUE,
            sourceId = "L1", matchId = "M1", playerOneId = player.playerId!!, playerTwoId = "BHL-US-OPPONENT",
            playerOneName = "Ana Lopez", playerTwoName = "Ben Opp", game = "8-BALL", raceTo = 5, tableName = "Table 7",
            venue = "Corner Hall", status = CloudMatchAssignmentStatus.READY, venueId = "V1", tableId = "TBL-7",
        )
        // Starts as "pending", so assertNull only passes if the callback ran and reported success.
        var error: String? = "pending"
        CloudMyMatchRepository().upsertLeagueAssignment(input) { error = it }
        assertNull(error)
        // fromWire must resolve the same source, league and match that were seeded. The !! fails
        // the setup otherwise.
        return player to BilliardHutchMatchIdentity.fromWire("league", "L1", "M1")!!
    }

    @Test
    fun smartMatchCalibratesSavesFirstGuideStartsRequestsDirectorAndGoesLive() = runComposeUiTest {
        val (_, identity) = seedLeagueMatch()
        var link: BilliardHutchLiveMatchLink? = null
        setAppContent {
            // The permission is reported as granted, so the screen goes straight to the camera
            // view where calibration happens.
            HutchVisionPlayerScreen(
                cameraPermissionGranted = true,
                onRequestCameraPermission = {},
                onBack = {},
                onGoLive = { link = it },
                preferredMatchIdentity = identity,
            )
        }
        awaitText("LIVE VISION EVIDENCE • NOT STARTED")
        onNodeWithText("ANA LOPEZ  VS  BEN OPP • RACE TO 5").assertExists()
        onNodeWithText("CALIBRATE THE TABLE BEFORE VISION EVIDENCE CAN BE VERIFIED").assertExists()

        // Four taps on the camera view, just above the corner counter.
        val counter = onNodeWithText("0/4 CORNERS").performScrollTo().fetchSemanticsNode().boundsInRoot
        // The taps run top-left, top-right, bottom-right, bottom-left. This gives four distinct
        // corners of a rectangle, which the calibration rule requires.
        listOf(Offset(40f, -150f), Offset(300f, -150f), Offset(300f, -40f), Offset(40f, -40f)).forEach { tap ->
            onRoot().performTouchInput { click(Offset(counter.left + tap.x, counter.top + tap.y)) }
            // settling after each tap lets the corner count advance before the next click.
            settle()
        }
        // Saving the first guide swaps the instructions for the saved-guide ones.
        onNodeWithText("4/4 CORNERS").assertExists()
        awaitText("SMART TABLE CAMERA GUIDE • LOADED")
        val venue = FirebaseFirestore.getInstance().collection("leagues").document("L1").collection("venues").document("V1").get().result!!
        // The guide is stored in the venue document's smartTableCameraProfiles map, keyed by the
        // table.
        assertTrue((venue.get("smartTableCameraProfiles") as Map<*, *>).containsKey("CAM-TBL-7"))

        onNodeWithText("TABLE CALIBRATED • MANUAL/DIRECTOR RESULT AUTHORITY REMAINS ACTIVE").assertExists()
        // START VISION MATCH must be enabled now that the table is calibrated.
        onNodeWithText("START VISION MATCH").performScrollTo().assertIsEnabled().performClick()
        settle()
        onNodeWithText("VISION MATCH STARTED").assertExists()
        onNodeWithText("REQUEST DIRECTOR").performScrollTo().performClick()
        settle()
        onNodeWithText("DIRECTOR REQUEST SENT FROM HUTCH VISION").assertExists()
        // Requesting a director writes exactly one matchUpdates document, with action
        // DIRECTOR_REQUESTED.
        val update = FirebaseFirestore.getInstance().collection("matchUpdates").get().result!!.documents.single()
        assertEquals("DIRECTOR_REQUESTED", update.getString("action"))
        // hasClickAction picks the GO LIVE button out of any other nodes whose text is GO LIVE.
        onNode(hasText("GO LIVE") and hasClickAction()).performScrollTo().performClick()
        assertEquals("M1", link!!.matchId)
        assertEquals("league", link!!.source)
    }

    @Test
    fun liveEvidencePanelShowsMeasuredCoverageAndAMissingPreferredMatchIsRefused() {
        val (_, identity) = seedLeagueMatch()
        val context = RuntimeEnvironment.getApplication()
        // The start is placed a minute in the past, so the stored session and live evidence
        // describe a match already underway.
        val startedAt = System.currentTimeMillis() - 60_000L
        val start = HutchVisionEvent(identity, 1, 1_000L, startedAt, HutchVisionEventType.MATCH_START)
        val corners = listOf(HutchVisionPoint(0.1f, 0.1f), HutchVisionPoint(0.9f, 0.1f), HutchVisionPoint(0.9f, 0.9f), HutchVisionPoint(0.1f, 0.9f))
        // The session is saved inside runBlocking, so the calibration and the MATCH_START event
        // are on disk before the screen is composed.
        runBlocking { HutchVisionSessionStore(context).save(identity, HutchVisionTableCalibration(corners), listOf(start)) }
        val streams = HutchVisionStreamEvidenceStore(context)
        // Live evidence is started from whatever is already stored for this identity, with the
        // camera active. The screen reads it back as 100% coverage.
        streams.save(HutchVisionStreamEvidenceContract.startLive(streams.load(identity), startedAt, cameraActive = true))

        runComposeUiTest {
            setAppContent {
                HutchVisionPlayerScreen(true, {}, {}, {}, preferredMatchIdentity = identity)
            }
            awaitText("VISION VERIFIED")
            onNodeWithText("STREAM COVERAGE • 100%").assertExists()
        }
        runComposeUiTest {
            setAppContent {
                // M404 was never seeded, so the screen cannot find the preferred match and reports
                // it unavailable.
                HutchVisionPlayerScreen(true, {}, {}, {}, preferredMatchIdentity = BilliardHutchMatchIdentity.fromWire("league", "L1", "M404"))
            }
            settle()
            onNodeWithText("SMART TABLE MATCH NOT AVAILABLE").assertExists()
        }
    }

    @Test
    fun calibrationNeedsFourDistinctCornersInsideTheView() {
        // Corners lying exactly on 0 and 1 pass, so the view bounds are inclusive.
        val square = listOf(HutchVisionPoint(0f, 0f), HutchVisionPoint(1f, 0f), HutchVisionPoint(1f, 1f), HutchVisionPoint(0f, 1f))
        assertNull(HutchVisionContract.validateCalibration(HutchVisionTableCalibration(square)))
        assertEquals("SELECT ALL 4 TABLE CORNERS", HutchVisionContract.validateCalibration(HutchVisionTableCalibration(square.take(3))))
        assertEquals(
            "TABLE CORNERS MUST BE INSIDE THE CAMERA VIEW",
            HutchVisionContract.validateCalibration(HutchVisionTableCalibration(square.dropLast(1) + HutchVisionPoint(0f, 1.2f))),
        )
        // Repeating (1,1) fails uniqueness, even though all four points are inside the view.
        assertEquals(
            "TABLE CORNERS MUST BE UNIQUE",
            HutchVisionContract.validateCalibration(HutchVisionTableCalibration(square.dropLast(1) + HutchVisionPoint(1f, 1f))),
        )
    }
}
