/*
 * Says whether a format gets an automatic bracket or is managed by the director.
 */
package com.talnetor

enum class TournamentQuickStartLaunchMode {
    AUTOMATIC_BRACKET,
    DIRECTOR_MANAGED
}
