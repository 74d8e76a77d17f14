/*
 * Immutable record of one junior enrollment: player identifiers, birth date, location, discipline
 * codes, consent status and permission flags.
 */
package com.talnetor

data class CloudJuniorEnrollmentRequest(
    val playerUid: String, val playerId: String, val birthDate: JuniorDate, val countryCode: String,
    val regionCode: String, val publicProfileEnabled: Boolean, val disciplineCodes: Set<String>,
    val guardianConsentStatus: JuniorConsentStatus, val liveStreamAuthorized: Boolean,
    val eligibilityVerified: Boolean
)
