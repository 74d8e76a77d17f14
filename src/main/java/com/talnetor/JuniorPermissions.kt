package com.talnetor

/**
 * Each visibility flag is independent of juniorEligible; reason is nullable and may be absent.
 */
data class JuniorPermissions(
    val juniorEligible: Boolean,
    val canAppearInPublicDirectory: Boolean,
    val canAppearOnMatchReadyBoard: Boolean,
    val canStreamLive: Boolean,
    val reason: String?
)
