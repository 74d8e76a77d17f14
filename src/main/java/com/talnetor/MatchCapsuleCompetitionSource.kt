package com.talnetor

/**
 * Enumerates three competition sources: LEAGUE, TOURNAMENT and CHALLENGE.
 */
enum class MatchCapsuleCompetitionSource {
    LEAGUE,
    TOURNAMENT,
    CHALLENGE
}
