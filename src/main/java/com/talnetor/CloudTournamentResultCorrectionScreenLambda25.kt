/*
 * A String callback that forwards the captured match, its seven state holders and the received
 * string, in that order, to cloudTournamentResultCorrectionScreenLambda61. It holds no logic of
 * its own, so any behaviour change belongs in that function.
 */
package com.talnetor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class CloudTournamentResultCorrectionScreenLambda25(
    private val match: CloudTournamentMatch,
    private val state: MutableState<Any?>,
    private val state1: MutableIntState,
    private val state2: MutableIntState,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        cloudTournamentResultCorrectionScreenLambda61(
            match,
            state,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            p1,
        )
    }
}
