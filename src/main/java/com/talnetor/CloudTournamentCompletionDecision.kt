/*
 * Holds a completion kind plus optional champion and runner-up entrant ids and display names.
 */
package com.talnetor

data class CloudTournamentCompletionDecision(
    val kind: CloudTournamentCompletionKind,
    val championEntrantId: String? = null,
    val championDisplayName: String? = null,
    val runnerUpEntrantId: String? = null,
    val runnerUpDisplayName: String? = null
)
