/*
 * Ends a pending start only while one is running, and sets the status back to Offline with a
 * cancel notice.
 */
package com.talnetor

import androidx.compose.runtime.MutableState

/**
 * Cancels a start that waits for the back end: the new [startAttempt] number makes startStream
 * drop the late reply.
 */
internal fun cancelStart(
    sessionStarting: MutableState<Boolean>,
    startAttempt: MutableState<Int>,
    status: MutableState<String>,
    statusMessage: MutableState<String>
) {
    if (!sessionStarting.value) return
    // Any increase makes the pending attempt number stale.
    startAttempt.value += 1
    sessionStarting.value = false
    status.value = "Offline"
    statusMessage.value = "Start cancelled."
}
