/*
 * Session settings; the contract range-checks race length and table size.
 */
package com.talnetor

data class HutchVisionGhostConfig(
    val discipline: HutchVisionGameDiscipline,
    val raceTo: Int,
    val tableFeet: Int,
    val difficulty: HutchVisionGhostDifficulty
)
