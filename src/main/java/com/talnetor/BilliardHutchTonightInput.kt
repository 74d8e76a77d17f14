/*
 * Holds the inputs for tonight's summary, and every field has a default, so an empty instance
 * works.
 */
package com.talnetor

data class BilliardHutchTonightInput(
    val nextMatch: TonightMatchSummary? = null,
    val nearbyPlayCount: Int = 0,
    val liveMatchCount: Int = 0,
    val passportBhr: Int? = null,
    val newAchievementCount: Int = 0,
    val savedVisionPracticeTitle: String? = null,
)
