package com.talnetor

/**
 * One catalog achievement with the brag points it is worth.
 */
data class HutchAchievement(
    val id: HutchAchievementId,
    val title: String,
    val description: String,
    val bragPoints: Int
)
