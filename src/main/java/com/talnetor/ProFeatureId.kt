/*
 * Enumerates the identifiers that ProFeature entries use to name each feature.
 */
package com.talnetor

internal enum class ProFeatureId {
    MATCH_MODE,
    LIVE_TV,
    CHIP_TOURNAMENT,
    TOURNAMENT_DIRECTOR,
    CALCUTTA,
    REPLAYS,
    MULTI_STREAM,
    BROADCAST_TOOLS,
}
