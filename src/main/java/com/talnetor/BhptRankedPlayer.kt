/*
 * Pairs a numeric rank with one ranking row.
 */
package com.talnetor

data class BhptRankedPlayer(
    val rank: Int,
    val row: BhptRankingRow
)
