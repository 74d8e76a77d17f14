/*
 * Three disciplines, each mapped by the contract to a rack ball count.
 */
package com.talnetor

enum class HutchVisionGameDiscipline { EIGHT_BALL, NINE_BALL, TEN_BALL }
