/*
 * Bundles a junior player's private profile data, including birth date, location codes, guardian
 * consent status and public-profile choice, with discipline codes kept as a duplicate-free set.
 */
package com.talnetor

data class JuniorPrivateProfileInput(
    val playerId: String,
    val displayName: String,
    val birthDate: JuniorDate,
    val countryCode: String,
    val regionCode: String,
    val guardianConsentStatus: JuniorConsentStatus,
    val publicProfileEnabled: Boolean,
    val disciplineCodes: Set<String>
)
