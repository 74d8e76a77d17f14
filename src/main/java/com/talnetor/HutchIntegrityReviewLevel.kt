/*
 * Four review levels, declared in order from GREEN through RED.
 */
package com.talnetor

enum class HutchIntegrityReviewLevel {
    GREEN,
    YELLOW,
    ORANGE,
    RED
}
