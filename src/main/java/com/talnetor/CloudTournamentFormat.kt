/*
 * Tournament formats. Only the two elimination formats can pass the automatic first-event launch
 * check.
 */
package com.talnetor

enum class CloudTournamentFormat {
    SINGLE_ELIMINATION,
    DOUBLE_ELIMINATION,
    ROUND_ROBIN,
    SWISS,
    CUSTOM
}
