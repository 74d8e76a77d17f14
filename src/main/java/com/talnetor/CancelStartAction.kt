/*
 * Adapts cancelStart to a plain () -> Unit callback. The four start-related states are shared
 * holders that cancelStart reads and updates when invoked.
 */
package com.talnetor

import androidx.compose.runtime.MutableState

internal class CancelStartAction(
    private val sessionStarting: MutableState<Boolean>,
    private val startAttempt: MutableState<Int>,
    private val status: MutableState<String>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        cancelStart(sessionStarting, startAttempt, status, statusMessage)
    }
}
