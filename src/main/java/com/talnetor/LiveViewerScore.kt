/*
 * Holds both players' scores; from() creates one only when both are known.
 */
package com.talnetor

data class LiveViewerScore(
    val playerOne: Int,
    val playerTwo: Int
)
