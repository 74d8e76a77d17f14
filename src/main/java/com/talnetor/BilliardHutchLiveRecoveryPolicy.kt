package com.talnetor

/**
 * Holds no state: the caller passes every flag, including whether cleanup was already attempted.
 */
internal object BilliardHutchLiveRecoveryPolicy {
    /**
     * Cleanup is attempted only once, never while this process is streaming, and only for a
     * signed-in user.
     */
    fun shouldAttemptCleanup(
        alreadyAttempted: Boolean,
        isStreaming: Boolean,
        signedIn: Boolean
    ): Boolean = !alreadyAttempted && !isStreaming && signedIn
}
