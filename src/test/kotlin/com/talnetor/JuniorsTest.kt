/*
 * Covers junior enrolment: a form that writes a request document keyed by the signed-in uid, and
 * BilliardHutchJuniorsContract, which checks dates, counts whole-year ages, decides eligibility
 * and permissions and builds the public profile. Eligibility builds on ageOn and the policy's age
 * bands. Permissions add the live-stream flag on top of eligibility. The sanitized profile appears
 * only for an eligible player who turned it on. CloudJuniorEnrollmentRepository.submitPending is
 * checked to report each refusal through its callback and write nothing. Firestore reads take
 * .result straight away, so they rely on the read having finished by then.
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
import com.google.firebase.firestore.FirebaseFirestore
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
class JuniorsTest {
    @Before fun setUp() = resetCloud()

    @Test
    fun juniorEnrollmentRefusesBadDatesThenSubmitsAndShowsMyRequest() = runComposeUiTest {
        // The uid is kept because the request document is stored under it, and the assertions read
        // that document back.
        val uid = signUpPlayer("junior@example.com", "Jamie Cue").uid
        setAppContent { BilliardHutchJuniorsScreen() }
        settle()
        // The field is matched by its placeholder together with a text action, so the lookup finds
        // the editable field rather than other text with the same words.
        val birthDate = onNode(hasSetTextAction() and hasText("Private birth date (YYYY-MM-DD)"))
        val submit = onNodeWithText("SUBMIT PRIVATE JUNIOR REQUEST")

        // An empty date is refused first, then a 30th of February is refused with the same
        // message, and neither attempt writes the request document.
        submit.performScrollTo().performClick()
        settle()
        onNodeWithText("ENTER A VALID PRIVATE BIRTH DATE AS YYYY-MM-DD").assertExists()
        birthDate.performTextInput("2012-02-30")
        submit.performScrollTo().performClick()
        settle()
        onNodeWithText("ENTER A VALID PRIVATE BIRTH DATE AS YYYY-MM-DD").assertExists()
        assertFalse(FirebaseFirestore.getInstance().collection("juniorEnrollmentRequests").document(uid).get().result.exists())

        // Clearing comes first because performTextInput appends, which would join the new date
        // onto the rejected one.
        birthDate.performTextClearance()
        birthDate.performTextInput("2012-04-09")
        // Only Snooker is tapped, yet the stored list also holds 9BALL, so 9BALL is already
        // selected. The profile toggle starts OFF, so one tap stores publicProfileEnabled as true.
        onNodeWithText("Snooker").performScrollTo().performClick()
        onNodeWithText("PUBLIC JUNIOR PROFILE: OFF").performScrollTo().performClick()
        submit.performScrollTo().performClick()
        settle()

        // A fresh request shows consent pending and both eligibility and live-stream authorization
        // as NO, until something outside this form changes them.
        onNodeWithText("REQUEST RECEIVED").assertExists()
        onNodeWithText("Guardian consent: PENDING").assertExists()
        onNodeWithText("Eligibility verified: NO").assertExists()
        onNodeWithText("Public livestream authorized: NO").assertExists()
        val stored = FirebaseFirestore.getInstance().collection("juniorEnrollmentRequests").document(uid).get().result
        // The date is stored as three separate numbers rather than one string. The form never
        // entered a country, yet US is stored.
        assertEquals(2012L, stored.getLong("birthYear"))
        assertEquals(4L, stored.getLong("birthMonth"))
        assertEquals(9L, stored.getLong("birthDay"))
        assertEquals("US", stored.getString("countryCode"))
        assertEquals(listOf("9BALL", "SNOOKER"), stored.get("disciplineCodes"))
        assertEquals(true, stored.getBoolean("publicProfileEnabled"))
        assertEquals("PENDING", stored.getString("guardianConsentStatus"))
    }

    @Test
    fun ageRulesCountWholeYearsOnRealCalendarDays() {
        val contract = BilliardHutchJuniorsContract
        // ageOn adds a year only once the birthday is reached. A check one day before the 14th
        // birthday gives 13, and the birthday itself gives 14.
        assertEquals(13, contract.ageOn(JuniorDate(2010, 6, 15), JuniorDate(2024, 6, 14)))
        assertEquals(14, contract.ageOn(JuniorDate(2010, 6, 15), JuniorDate(2024, 6, 15)))
        // For a 29 February birth in a common year, the 28th still gives the old age and the age
        // rises only on 1 March.
        assertEquals(14, contract.ageOn(JuniorDate(2008, 2, 29), JuniorDate(2023, 2, 28)))
        assertEquals(15, contract.ageOn(JuniorDate(2008, 2, 29), JuniorDate(2023, 3, 1)))
        // A check date before the birth date gives null instead of a negative age.
        assertNull(contract.ageOn(JuniorDate(2010, 6, 15), JuniorDate(2010, 6, 14)))
        // validateDate refuses a day the month lacks and accepts the 29th of February only in a
        // leap year. It also refuses a year as early as 1899.
        assertFalse(contract.validateDate(JuniorDate(2023, 2, 29)))
        assertFalse(contract.validateDate(JuniorDate(2024, 4, 31)))
        assertTrue(contract.validateDate(JuniorDate(2024, 2, 29)))
        assertFalse(contract.validateDate(JuniorDate(1899, 12, 31)))
    }

    @Test
    fun eligibilityRefusesUnderAndOverAgeMissingConsentAndOtherCountry() {
        // The bands 8 to 11 and 12 to 14 cover every age from 8 to 14 without overlap. Guardian
        // consent and live-stream authorization are both required.
        val policy = JuniorEligibilityPolicy(
            policyId = "US-JUNIOR-2026",
            countryCode = "US",
            ageBands = listOf(JuniorAgeBand("U12", "Under 12", 8, 11), JuniorAgeBand("U15", "Under 15", 12, 14)),
            guardianConsentRequired = true,
            liveStreamGuardianAuthorizationRequired = true
        )
        // The lowercase country code still matches the policy's uppercase code, and the sanitized
        // profile returns it uppercased.
        val profile = JuniorPrivateProfileInput(
            playerId = "BHL-US-000000000001",
            displayName = "Jamie Cue",
            birthDate = JuniorDate(2012, 4, 9),
            countryCode = "us",
            regionCode = "TX",
            guardianConsentStatus = JuniorConsentStatus.APPROVED,
            publicProfileEnabled = true,
            disciplineCodes = setOf("9BALL")
        )
        val competition = JuniorDate(2026, 4, 8)
        val contract = BilliardHutchJuniorsContract

        // Worked case: the birthday falls one day after the competition day, so fourteen years on
        // the player is still 13, which falls in the 12 to 14 band.
        val eligible = contract.evaluateEligibility(profile, policy, competition)
        assertTrue(eligible.eligible)
        assertEquals(13, eligible.ageOnCompetitionDate)
        assertEquals("U15", eligible.ageBandCode)

        // A much later birth gives age 6, below the lowest band's 8. The result still reports the
        // computed age alongside the refusal.
        val underAge = contract.evaluateEligibility(profile.copy(birthDate = JuniorDate(2020, 1, 1)), policy, competition)
        assertEquals("PLAYER IS OUTSIDE THIS JUNIOR EVENT'S AGE BANDS", underAge.reason)
        assertEquals(6, underAge.ageOnCompetitionDate)
        // Born on the competition's month and day, the player has just turned 15, one past the top
        // band's 14.
        val overAge = contract.evaluateEligibility(profile.copy(birthDate = JuniorDate(2011, 4, 8)), policy, competition)
        assertEquals("PLAYER IS OUTSIDE THIS JUNIOR EVENT'S AGE BANDS", overAge.reason)
        assertEquals(15, overAge.ageOnCompetitionDate)

        // Missing consent is reported after the band is found, so ageBandCode is still filled in.
        val noConsent = contract.evaluateEligibility(profile.copy(guardianConsentStatus = JuniorConsentStatus.PENDING), policy, competition)
        assertEquals("GUARDIAN CONSENT IS REQUIRED", noConsent.reason)
        assertEquals("U15", noConsent.ageBandCode)
        assertEquals(
            "JUNIOR POLICY COUNTRY DOES NOT MATCH PLAYER COUNTRY",
            contract.evaluateEligibility(profile.copy(countryCode = "CA"), policy, competition).reason
        )
        // A band of 11 to 12 overlaps the first band at 11 and the second at 12, so validatePolicy
        // refuses the whole policy.
        assertEquals(
            "JUNIOR AGE BANDS CANNOT OVERLAP",
            contract.validatePolicy(policy.copy(ageBands = policy.ageBands + JuniorAgeBand("U13", "Under 13", 11, 12)))
        )

        // Eligibility alone allows the match-ready board. Streaming also needs the last argument,
        // and when it is false the reason names the missing authorization.
        val withoutStreamAuthority = contract.permissions(profile, policy, competition, liveStreamGuardianAuthorizationGranted = false)
        assertTrue(withoutStreamAuthority.juniorEligible)
        assertTrue(withoutStreamAuthority.canAppearOnMatchReadyBoard)
        assertFalse(withoutStreamAuthority.canStreamLive)
        assertEquals("JUNIOR LIVE-STREAM AUTHORIZATION IS REQUIRED", withoutStreamAuthority.reason)
        assertTrue(contract.permissions(profile, policy, competition, true).canStreamLive)
        // The !! asserts that an eligible player with the profile enabled gets one; with
        // publicProfileEnabled false the result is null.
        val publicProfile = contract.sanitizedPublicProfile(profile, policy, competition)!!
        assertEquals("U15", publicProfile.ageBandCode)
        assertEquals("US", publicProfile.countryCode)
        assertNull(contract.sanitizedPublicProfile(profile.copy(publicProfileEnabled = false), policy, competition))
    }

    @Test
    fun submitPendingRefusesWithoutWritingForStaleSessionsAndIncompleteDetails() {
        val uid = signUpPlayer("refused@example.com", "Robin Cue").uid
        val repository = CloudJuniorEnrollmentRepository()
        val session = CloudAccountSession(
            uid = uid, email = "refused@example.com", playerId = "BHL-US-000000000002", displayName = "Robin Cue",
            city = "Austin", regionCode = "TX", countryCode = "US", profileComplete = true
        )
        val draft = CloudJuniorEnrollmentDraft(JuniorDate(2012, 4, 9), publicProfileEnabled = false, disciplineCodes = setOf("9BALL"))
        val results = mutableListOf<String?>()

        // Each call changes one thing from a valid session or draft: a uid other than the
        // signed-in one, no country, a player id not in the permanent format, an unknown
        // discipline, and month 13. Callbacks append in call order, so the list comparison also
        // relies on every callback having run before it.
        repository.submitPending(session.copy(uid = "someone-else"), draft) { results += it }
        repository.submitPending(session.copy(countryCode = null), draft) { results += it }
        repository.submitPending(session.copy(playerId = "US-12"), draft) { results += it }
        repository.submitPending(session, draft.copy(disciplineCodes = setOf("LAWN BOWLS"))) { results += it }
        repository.submitPending(session, draft.copy(birthDate = JuniorDate(2012, 13, 1))) { results += it }

        assertEquals(
            listOf(
                "SIGN IN REQUIRED",
                "PLAYER COUNTRY IS REQUIRED",
                "PERMANENT BHL PLAYER ID IS REQUIRED",
                "AT LEAST ONE CUE-SPORT DISCIPLINE IS REQUIRED",
                "VALID PRIVATE BIRTH DATE IS REQUIRED"
            ),
            results
        )
        // None of the refused calls may create the request document.
        assertFalse(FirebaseFirestore.getInstance().collection("juniorEnrollmentRequests").document(uid).get().result.exists())
    }
}
