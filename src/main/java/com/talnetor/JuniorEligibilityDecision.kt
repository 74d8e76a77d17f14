/*
 * Carries an eligibility outcome; the age, band and reason fields are nullable, while the
 * guardian-consent flag is always set.
 */
package com.talnetor

data class JuniorEligibilityDecision(
    val eligible: Boolean,
    val ageOnCompetitionDate: Int?,
    val ageBandCode: String?,
    val ageBandDisplayName: String?,
    val guardianConsentRequired: Boolean,
    val reason: String?
)
