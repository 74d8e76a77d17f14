/*
 * Four review levels declared GREEN through RED, so their ordinals follow that order.
 */
package com.talnetor

enum class HutchVisionReviewLevel {
    GREEN,
    BLUE,
    YELLOW,
    RED
}
