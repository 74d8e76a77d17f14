/*
 * Lists the two players plus NONE for when neither applies.
 */
package com.talnetor

enum class HutchVisionActor { PLAYER_ONE, PLAYER_TWO, NONE }
