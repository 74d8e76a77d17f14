package com.talnetor

/** Player slot in a tournament match. */
enum class CloudTournamentMatchSlot { PLAYER_ONE, PLAYER_TWO }
