/*
 * Bundles an achievement code with the title and description shown for it.
 */
package com.talnetor

data class PassportAchievement(
    val code: PassportAchievementCode,
    val title: String,
    val description: String,
)
