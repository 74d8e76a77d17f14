/*
 * Two values saying whether a match's winner or loser advances.
 */
package com.talnetor

enum class CloudBracketAdvanceKind {
    WINNER,
    LOSER
}
