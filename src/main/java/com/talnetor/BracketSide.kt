/*
 * Names the three bracket sections that a match's side can take.
 */
package com.talnetor

internal enum class BracketSide {
    WINNERS,
    SECOND_CHANCE,
    FINALS
}
