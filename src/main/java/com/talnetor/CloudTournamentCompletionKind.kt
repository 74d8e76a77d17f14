/*
 * Three possible tournament completion outcomes: continue, reset required, or complete.
 */
package com.talnetor

enum class CloudTournamentCompletionKind {
    CONTINUE,
    RESET_REQUIRED,
    COMPLETE
}
