/*
 * Four possible effects of a correction on tournament completion.
 */
package com.talnetor

enum class CloudTournamentCorrectionCompletion {
    UNCHANGED,
    CHAMPION_CHANGED,
    REOPENED_FOR_RESET,
    COMPLETED_WITHOUT_RESET
}
