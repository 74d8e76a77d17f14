/*
 * Tests league integrity features: the live center's filters, the verification desk that saves
 * match evidence, and HutchIntegrityContract's rules for verification input and signals. saveMatch
 * stores a match and, only when a status is given, records its verification afterwards, so a null
 * status leaves the match unverified. The UI tests seed the league and its matches before opening
 * league operations. A match added while the center is open appears only after an explicit
 * refresh.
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
class LeagueIntegrityTest {
    @Before fun setUp() = resetCloud()

    /**
     * Fixed player ids let one player appear across several matches and be matched by the signal
     * document's playerId.
     */
    private val ava = "BHL-US-AVAARCHER001"
    private val cy = "BHL-US-CYCOLE000001"
    private val ben = "BHL-US-BENBANKS0001"
    private val dee = "BHL-US-DEEDEE000001"

    /**
     * Every write asserts a null error in its callback, so a refused write fails the test at that
     * point rather than at a later screen check.
     */
    private fun saveMatch(league: SeededLeague, matchId: String, one: Pair<String, String>, two: Pair<String, String>, status: HutchMatchVerificationStatus?) {
        CloudLeagueRepository().upsertMatch(
            league.leagueId,
            CloudLeagueMatchInput(
                matchId = matchId, seasonId = league.seasonId, divisionId = league.divisionId,
                playerOneId = one.first, playerTwoId = two.first, playerOneName = one.second, playerTwoName = two.second,
                venue = "Bankshot Billiards", tableName = "3", raceTo = 7
            )
        ) { assertNull(it) }
        // Verification is a second write on top of the stored match, and each verified match gets
        // a stream URL built from its own id.
        if (status != null) {
            CloudLeagueIntegrityRepository().updateMatchVerification(
                league.leagueId, HutchMatchVerificationInput(matchId, status, streamUrl = "https://stream.example/$matchId")
            ) { assertNull(it) }
        }
    }

    @Test fun integrityLiveCenterFilters() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague(status = listOf(CloudLeagueStatus.REGISTRATION_OPEN, CloudLeagueStatus.ACTIVE))
        // Ava and Cy: three streamed matches. Ben and Dee: three score-only matches, and an open review signal on Ben.
        (1..3).forEach { saveMatch(league, "AC$it", ava to "Ava Archer", cy to "Cy Cole", HutchMatchVerificationStatus.VERIFIED_STREAMED) }
        (1..3).forEach { saveMatch(league, "BD$it", ben to "Ben Banks", dee to "Dee Dee", HutchMatchVerificationStatus.SCORE_ONLY) }
        // The signal is written straight into the league's integritySignals subcollection rather
        // than through a repository. It carries an OPEN status and cites one of that player's
        // score-only matches.
        FirebaseFirestore.getInstance().collection("leagues").document(league.leagueId).collection("integritySignals").document("S1")
            .set(mapOf("playerId" to ben, "level" to "ORANGE", "explanation" to "Large rating jump", "supportingMatchIds" to listOf("BD1"), "reviewStatus" to "OPEN"))
        openLeagueOperations()
        onNodeWithText("🚨 OPEN INTEGRITY LIVE CENTER").performClick()
        settle()
        listOf("Ava Archer", "Cy Cole", "Ben Banks", "Dee Dee").forEach { onNodeWithText(it).performScrollTo().assertExists() }
        // The REVIEW filter keeps only the player with an open signal and shows the signal's
        // level.
        onNodeWithText("REVIEW").performScrollTo().performClick()
        settle()
        onNodeWithText("Ben Banks").performScrollTo().assertExists()
        onNodeWithText("ORANGE REVIEW SIGNAL").performScrollTo().assertExists()
        listOf("Ava Archer", "Cy Cole", "Dee Dee").forEach { onNodeWithText(it).assertDoesNotExist() }
        // EVIDENCE GAP keeps the pair whose matches were all score-only, and 80%+ VIDEO keeps the
        // pair whose three matches were all verified streamed.
        onNodeWithText("EVIDENCE GAP").performScrollTo().performClick()
        settle()
        listOf("Ben Banks", "Dee Dee").forEach { onNodeWithText(it).performScrollTo().assertExists() }
        listOf("Ava Archer", "Cy Cole").forEach { onNodeWithText(it).assertDoesNotExist() }
        onNodeWithText("80%+ VIDEO").performScrollTo().performClick()
        settle()
        listOf("Ava Archer", "Cy Cole").forEach { onNodeWithText(it).performScrollTo().assertExists() }
        onNodeWithText("Ben Banks").assertDoesNotExist()
        // New evidence shows after a refresh.
        onNodeWithText("ALL").performScrollTo().performClick()
        // The new match is saved with no verification while the center is showing ALL. The next
        // check proves the list does not pick it up on its own.
        saveMatch(league, "AE1", ava to "Ava Archer", "BHL-US-EVEEVANS0001" to "Eve Evans", null)
        onNodeWithText("Eve Evans").assertDoesNotExist()
        onNodeWithText("REFRESH LIVE EVIDENCE").performScrollTo().performClick()
        settle()
        onNodeWithText("Eve Evans").performScrollTo().assertExists()
    }

    @Test fun verifyMatchAtTheDesk() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague(status = listOf(CloudLeagueStatus.REGISTRATION_OPEN, CloudLeagueStatus.ACTIVE))
        saveMatch(league, "AC1", ava to "Ava Archer", cy to "Cy Cole", null)
        openLeagueOperations()
        onNodeWithText("📍 OPEN VERIFICATION DESK").performClick()
        settle()
        onNodeWithText("Ava Archer vs Cy Cole").performScrollTo().assertExists()
        // Saving VERIFIED STREAMED with no stream or recording reference is refused first. After a
        // URL is typed, the same save succeeds and the stored match carries both the status and
        // the URL.
        onNodeWithText("VERIFY THIS MATCH").performScrollTo().performClick()
        settle()
        onNodeWithText("VERIFIED STREAMED").performScrollTo().performClick()
        onNodeWithText("SAVE MATCH EVIDENCE").performScrollTo().performClick()
        settle()
        onNodeWithText("VERIFIED STREAMED REQUIRES A STREAM OR RECORDING REFERENCE").performScrollTo().assertExists()
        onNode(hasSetTextAction() and hasText("Stream URL")).performScrollTo().performTextInput("https://stream.example/ac1")
        onNodeWithText("SAVE MATCH EVIDENCE").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • MATCH AC1 VERIFICATION SAVED").performScrollTo().assertExists()
        val match = leagueDoc(league.leagueId, "matches", "AC1")
        assertEquals("VERIFIED_STREAMED", match.getString("verificationStatus"))
        assertEquals("https://stream.example/ac1", match.getString("streamUrl"))
    }

    @Test fun verificationAndSignalRules() {
        // A short note padded with spaces does not satisfy OPERATOR_VERIFIED. A partial
        // verification passes with only a recording reference, and SCORE_ONLY needs no evidence at
        // all.
        assertEquals(
            "OPERATOR VERIFIED REQUIRES AN OPERATOR NOTE",
            HutchIntegrityContract.validateVerification(HutchMatchVerificationInput("M1", HutchMatchVerificationStatus.OPERATOR_VERIFIED, operatorNote = " ok "))
        )
        assertNull(HutchIntegrityContract.validateVerification(HutchMatchVerificationInput("M1", HutchMatchVerificationStatus.VERIFIED_PARTIAL, recordingReference = "VOD-1")))
        assertNull(HutchIntegrityContract.validateVerification(HutchMatchVerificationInput("M1", HutchMatchVerificationStatus.SCORE_ONLY)))
        // The signal is valid as built without naming requiresHumanReview, so that field defaults
        // to true. Turning it off, or giving a blank supporting match id, each produce their own
        // message.
        val signal = HutchIntegrityReviewSignal(ava, HutchIntegrityReviewLevel.RED, "RATING_JUMP", "Large jump", listOf("M1"))
        assertNull(HutchIntegrityContract.validateReviewSignal(signal))
        assertEquals("HUTCH INTEGRITY SIGNALS MUST REQUIRE HUMAN REVIEW", HutchIntegrityContract.validateReviewSignal(signal.copy(requiresHumanReview = false)))
        assertEquals("SUPPORTING MATCH IDS CANNOT BE BLANK", HutchIntegrityContract.validateReviewSignal(signal.copy(supportingMatchIds = listOf(" "))))
    }
}
