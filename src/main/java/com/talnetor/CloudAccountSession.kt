/*
 * Immutable snapshot of a signed-in cloud account; its profile fields are nullable, and
 * verification and loading flags default to false.
 */
package com.talnetor

data class CloudAccountSession(
    val uid: String,
    val email: String,
    val playerId: String?,
    val displayName: String?,
    val city: String?,
    val regionCode: String?,
    val countryCode: String?,
    val profileComplete: Boolean,
    val profileError: String? = null,
    val emailVerified: Boolean = false,
    val profileLoaded: Boolean = false
)
