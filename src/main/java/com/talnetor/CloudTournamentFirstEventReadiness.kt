/*
 * Result of the first-event launch check. canBuildBracket is true exactly when blockers is empty.
 */
package com.talnetor

internal data class CloudTournamentFirstEventReadiness(
    val canBuildBracket: Boolean,
    val entrantCount: Int,
    val checkedInCount: Int,
    val projectedMatchCount: Int,
    val openingReadyMatchCount: Int,
    val blockers: List<String>
)
