/*
 * Names three pool games, each with an uppercase display label.
 */
package com.talnetor

internal enum class MatchGame(
    val displayName: String
) {
    EIGHT_BALL("8-BALL"),
    NINE_BALL("9-BALL"),
    TEN_BALL("10-BALL")
}
