/*
 * Lists five match states, each label spelling exactly its constant's name.
 */
package com.talnetor

internal enum class BracketMatchStatus(val label: String) {
    WAITING("WAITING"),
    READY("READY"),
    LIVE("LIVE"),
    PAUSED("PAUSED"),
    COMPLETE("COMPLETE")
}
