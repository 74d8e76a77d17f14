/*
 * Participant kinds; fixture activation accepts only PLAYER and rejects TEAM.
 */
package com.talnetor

enum class CloudLeagueParticipantType {
    TEAM,
    PLAYER,
}
