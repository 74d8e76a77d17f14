package com.talnetor

import androidx.compose.runtime.MutableState

private class CancelStartAction(
    private val sessionStarting: MutableState<Boolean>,
    private val startAttempt: MutableState<Int>,
    private val streamStatus: MutableState<String>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    /**
     * Forwards to cancelStart using the four state holders captured at construction.
     */
    override fun invoke() = cancelStart(sessionStarting, startAttempt, streamStatus, statusMessage)
}
