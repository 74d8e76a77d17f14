/*
 * Lists the placements a sponsor can take; EVENT is the sponsor default.
 */
package com.talnetor

enum class PremiumTournamentSponsorPlacement {
    EVENT,
    BRACKET,
    TABLE,
    FINALS,
    STREAM,
    MONITOR,
}
