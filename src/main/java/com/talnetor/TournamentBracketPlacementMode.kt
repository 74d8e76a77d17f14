/*
 * Names the two ways a roster can be ordered into seeds.
 */
package com.talnetor

enum class TournamentBracketPlacementMode { RANDOM_DRAW, REGISTRATION_ORDER }
