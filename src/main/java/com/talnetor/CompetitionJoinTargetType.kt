/*
 * Kinds of competition a join request can target: tournament or league.
 */
package com.talnetor

enum class CompetitionJoinTargetType {
    TOURNAMENT,
    LEAGUE
}
