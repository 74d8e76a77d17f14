package com.talnetor

/** One parsed Live Now page. */
data class BilliardHutchLiveNowResult(
    val configured: Boolean,
    val generatedAt: Long,
    val page: Int,
    val limit: Int,
    val hasMore: Boolean,
    val streams: List<BilliardHutchLiveNowStream>
)
