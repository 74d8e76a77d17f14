package com.talnetor

/**
 * Age and band fields are nullable, so a decision may carry no resolved age.
 */
data class JuniorEligibilityDecision(
    val eligible: Boolean,
    val age: Int?,
    val ageBandCode: String?,
    val ageBandDisplayName: String?,
    val consentRequired: Boolean,
    val reason: String?
)
