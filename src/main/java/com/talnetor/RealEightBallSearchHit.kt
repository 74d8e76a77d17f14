/*
 * Pairs a matched rule with the id and title of its chapter.
 */
package com.talnetor

data class RealEightBallSearchHit(
    val chapterId: String,
    val chapterTitle: String,
    val rule: RealEightBallRule
)
