/*
 * Names the seven disciplines that rack samples and per-discipline profile ratings are tied to.
 */
package com.talnetor

enum class HutchRatingDiscipline {
    EIGHT_BALL,
    REAL_EIGHT_BALL,
    NINE_BALL,
    TEN_BALL,
    ONE_POCKET,
    STRAIGHT_POOL,
    BANK_POOL
}
