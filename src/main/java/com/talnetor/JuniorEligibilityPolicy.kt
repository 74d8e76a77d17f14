/*
 * Groups a country's junior age bands with guardian-consent and live-stream guardian-authorization
 * requirement flags.
 */
package com.talnetor

data class JuniorEligibilityPolicy(
    val policyId: String,
    val countryCode: String,
    val ageBands: List<JuniorAgeBand>,
    val guardianConsentRequired: Boolean,
    val liveStreamGuardianAuthorizationRequired: Boolean
)
