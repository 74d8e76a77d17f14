/*
 * Holds a match timeline together with its capsule publication time in milliseconds.
 */
package com.talnetor

data class CloudTournamentMatchCapsulePublicationSnapshot(
    val timeline: CloudTournamentMatchTimelineSnapshot,
    val publishedAtMillis: Long?,
)
