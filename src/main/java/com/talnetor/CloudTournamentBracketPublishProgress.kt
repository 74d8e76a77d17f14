/*
 * Carries written and total match counts for bracket publish progress.
 */
package com.talnetor

data class CloudTournamentBracketPublishProgress(
    val writtenMatches: Int,
    val totalMatches: Int
)
