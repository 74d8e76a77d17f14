/*
 * Holds one player's standing as an immutable value: tour points, event counts, wins, titles and
 * average verified match percent.
 */
package com.talnetor

data class BhptRankingRow(
    val playerId: String,
    val displayName: String,
    val tourPoints: Int,
    val eventsPlayed: Int,
    val wins: Int,
    val topFours: Int,
    val majorsWon: Int,
    val worldChampionshipsWon: Int,
    val averageVerifiedMatchPercent: Int,
)
