/*
 * Defines the league lifecycle rules: which status changes are allowed, the single forward action
 * offered from each status, and which target statuses need confirmation. The forward path runs
 * DRAFT, REGISTRATION_OPEN, ACTIVE, PLAYOFFS, COMPLETE, and CANCELLED can be reached from any
 * non-final status. Every target that primaryAction offers is also permitted by canTransition.
 */
package com.talnetor

import kotlin.Pair

object CloudLeagueStatusContract {

    fun canTransition(
        from: CloudLeagueStatus,
        to: CloudLeagueStatus
    ): Boolean {
        // The when has no else branch, so every status must be listed here; COMPLETE and CANCELLED
        // are terminal.
        return when (from) {
            CloudLeagueStatus.DRAFT -> to in setOf(
                CloudLeagueStatus.REGISTRATION_OPEN,
                CloudLeagueStatus.CANCELLED
            )

            CloudLeagueStatus.REGISTRATION_OPEN -> to in setOf(
                CloudLeagueStatus.ACTIVE,
                CloudLeagueStatus.CANCELLED
            )

            // ACTIVE may skip playoffs and go straight to COMPLETE, although primaryAction never
            // offers that jump.
            CloudLeagueStatus.ACTIVE -> to in setOf(
                CloudLeagueStatus.PLAYOFFS,
                CloudLeagueStatus.COMPLETE,
                CloudLeagueStatus.CANCELLED
            )

            CloudLeagueStatus.PLAYOFFS -> to in setOf(
                CloudLeagueStatus.COMPLETE,
                CloudLeagueStatus.CANCELLED
            )

            CloudLeagueStatus.COMPLETE,
            CloudLeagueStatus.CANCELLED -> false
        }
    }

    fun primaryAction(
        status: CloudLeagueStatus
    ): Pair<String, CloudLeagueStatus>? {
        // Returns a button label paired with its target status; null for a terminal status means
        // no forward action exists.
        return when (status) {
            CloudLeagueStatus.DRAFT -> "OPEN REGISTRATION" to
                CloudLeagueStatus.REGISTRATION_OPEN

            CloudLeagueStatus.REGISTRATION_OPEN -> "START LEAGUE" to
                CloudLeagueStatus.ACTIVE

            CloudLeagueStatus.ACTIVE -> "START PLAYOFFS" to
                CloudLeagueStatus.PLAYOFFS

            CloudLeagueStatus.PLAYOFFS -> "COMPLETE LEAGUE" to
                CloudLeagueStatus.COMPLETE

            CloudLeagueStatus.COMPLETE,
            CloudLeagueStatus.CANCELLED -> null
        }
    }

    /**
     * Only the two terminal targets ask for confirmation, since no transition leads back out of
     * them.
     */
    fun requiresConfirmation(
        target: CloudLeagueStatus
    ): Boolean {
        return target in setOf(
            CloudLeagueStatus.COMPLETE,
            CloudLeagueStatus.CANCELLED
        )
    }
}
