/*
 * Lists the six states a league match record can take.
 */
package com.talnetor

enum class CloudLeagueMatchStatus {
    SCHEDULED,
    READY,
    LIVE,
    PAUSED,
    COMPLETE,
    CANCELLED
}
