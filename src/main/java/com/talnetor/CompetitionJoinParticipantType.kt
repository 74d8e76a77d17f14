/*
 * Kinds of participant that can ask to join a competition.
 */
package com.talnetor

enum class CompetitionJoinParticipantType {
    PLAYER,
    TEAM
}
