/*
 * Immutable pairing of a participant id with its display name.
 */
package com.talnetor

data class CloudLeagueFixtureParticipant(
    val participantId: String,
    val displayName: String
)
