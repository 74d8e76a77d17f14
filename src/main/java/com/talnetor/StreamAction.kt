/*
 * These are the actions that can be taken for a stream's audio.
 */
package com.talnetor

enum class StreamAction {
    CONTINUE_STREAMING,
    WARN_USER,
    REDUCE_BACKGROUND_AUDIO,
    RESTORE_AUDIO
}
