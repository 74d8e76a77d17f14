package com.talnetor

/**
 * Each visibility flag is independent of canCompete; reason is nullable and may be absent.
 */
data class JuniorPermissions(
    val canCompete: Boolean,
    val canAppearInPublicDirectory: Boolean,
    val canAppearInPublicRankings: Boolean,
    val canAppearOnLiveStream: Boolean,
    val reason: String?
)
