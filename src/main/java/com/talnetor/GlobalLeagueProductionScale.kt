package com.talnetor

/**
 * Production targets the Player & Team Center reports; the leaderboard snapshot is rebuilt every
 * [leaderboardSnapshotMinutes] minutes.
 */
data class GlobalLeagueProductionScale(
    val leaderboardSnapshotMinutes: Int = 5
)
