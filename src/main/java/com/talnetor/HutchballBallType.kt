/*
 * Lists the two ball types a Hutchball configuration can select.
 */
package com.talnetor

enum class HutchballBallType {
    STANDARD_EIGHT,
    CUSTOM_HUTCH_BALL,
}
