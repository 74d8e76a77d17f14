/*
 * Holds everything validate and run need; a null liveAttachment skips the live-link stage.
 */
package com.talnetor

data class MatchCapsuleConnectedPlayerLoopInput(
    val officialResult: MatchCapsuleOfficialResultSeed,
    val finalization: MatchCapsuleFinalizationContext,
    val liveAttachment: MatchCapsuleLiveAttachment? = null,
    val historyContext: MatchCapsuleHistoryContext,
    val presentationContext: MatchCapsulePresentationContext
)
