/*
 * Immutable snapshot of one bracket match, with scores and raceTo held as plain, unchecked
 * integers.
 */
package com.talnetor

data class BracketCloudMatchSnapshot(
    val id: String,
    val roundLabel: String,
    val bracketSide: String,
    val playerOneName: String,
    val playerTwoName: String,
    val playerOneScore: Int,
    val playerTwoScore: Int,
    val raceTo: Int,
    val tableName: String,
    val status: String,
)
