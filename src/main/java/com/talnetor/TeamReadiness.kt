/*
 * Readiness result whose label reports verified players out of roster size when ready, otherwise
 * the issue count, e.g. 1 ISSUE or 3 ISSUES.
 */
package com.talnetor

data class TeamReadiness(
    val ready: Boolean,
    val verifiedPlayers: Int,
    val rosterSize: Int,
    val issues: List<String>
) {
    val label: String
        get() = if (ready) {
            "NATIONALS LOCK READY • $verifiedPlayers OF $rosterSize VERIFIED"
        } else {
            "DIRECTOR REVIEW • ${issues.size} ISSUE${if (issues.size == 1) "" else "S"}"
        }
}
