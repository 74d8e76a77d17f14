package com.talnetor

/**
 * EVENT is the default placement when a sponsor gives none.
 */
internal enum class PremiumTournamentSponsorPlacement {
    EVENT,
    BRACKET,
    TABLE,
    FINALS,
    STREAM,
    MONITOR,
}
