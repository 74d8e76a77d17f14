/*
 * Checks the sign-up input rules on BilliardHutchCloudContract directly, with no cloud or UI
 * involved. Each validator returns an uppercase message for the first rule that fails and null
 * when the input is acceptable.
 */
package com.talnetor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BilliardHutchCloudContractTest {
    @Test
    fun passwordRulesReportTheFirstMissingPiece() {
        // A single space is both blank and shorter than 8 characters, so expecting the REQUIRED
        // message shows that the blank check runs before the length check.
        assertEquals("PASSWORD IS REQUIRED", BilliardHutchCloudContract.validatePassword(" "))
        assertEquals("PASSWORD MUST BE AT LEAST 8 CHARACTERS", BilliardHutchCloudContract.validatePassword("abc123"))
        // "12345678" meets the length rule but has no letter, so the letter check must come after
        // length and before the number check.
        assertEquals("PASSWORD NEEDS A LETTER", BilliardHutchCloudContract.validatePassword("12345678"))
        assertEquals("PASSWORD NEEDS A NUMBER", BilliardHutchCloudContract.validatePassword("abcdefgh"))
        assertNull(BilliardHutchCloudContract.validatePassword("cue4break"))
    }

    @Test
    fun emailNeedsAnAtAndADomainDot() {
        assertEquals("EMAIL IS REQUIRED", BilliardHutchCloudContract.validateEmail(""))
        // "player@hall" has an @ but no dot after it. The padded address on the next line must
        // pass, so surrounding spaces have to be tolerated.
        assertEquals("ENTER A VALID EMAIL", BilliardHutchCloudContract.validateEmail("player@hall"))
        assertNull(BilliardHutchCloudContract.validateEmail(" player@hall.example "))
    }
}
