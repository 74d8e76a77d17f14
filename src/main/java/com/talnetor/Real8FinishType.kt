/*
 * Four ways a Real8 game can end, in declaration order.
 */
package com.talnetor

enum class Real8FinishType {
    EARNED_FINISH,
    RUNOUT_FINISH,
    DEFENSIVE_FINISH,
    ADMINISTRATIVE_RESULT,
}
