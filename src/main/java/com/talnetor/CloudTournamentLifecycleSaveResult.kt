/*
 * Result of a lifecycle save, where the competitive write counts as committed exactly when
 * competitiveError is null.
 */
package com.talnetor

data class CloudTournamentLifecycleSaveResult(
    val competitiveError: String? = null,
    val timelineWarning: String? = null,
    val officialResultId: String? = null,
    val officialMatchKey: String? = null
) {
    val competitiveCommitted: Boolean
        get() = competitiveError == null
}
