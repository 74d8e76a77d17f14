/*
 * Pairs the final capsule, with any live attachment, and its projection.
 */
package com.talnetor

data class MatchCapsuleConnectedPlayerLoopOutput(
    val capsule: MatchCapsule,
    val projection: MatchCapsulePostMatchProjection
)
