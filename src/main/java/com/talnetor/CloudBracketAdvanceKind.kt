package com.talnetor

/**
 * Marks whether a match's winner or loser is the one advanced.
 */
internal enum class CloudBracketAdvanceKind {
    WINNER,
    LOSER
}
