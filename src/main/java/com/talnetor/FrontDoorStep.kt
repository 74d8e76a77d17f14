package com.talnetor

/**
 * Where the front door is in the create-account journey.
 */
enum class FrontDoorStep {
    LOADING,

    WELCOME,

    VERIFY_EMAIL,

    PLAYER_PROFILE,

    PLAYER_ID,

    MEMBER
}
