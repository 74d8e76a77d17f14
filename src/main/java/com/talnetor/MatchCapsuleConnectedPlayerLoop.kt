/*
 * Builds a match capsule in three stages: finalization, an optional live-link attachment, then a
 * post-match projection. validate checks each stage against the capsule the earlier stage
 * produced, and returns the first error message it meets or the projector's own result. run calls
 * validate first and throws IllegalArgumentException on any message. It then repeats finalize and
 * attach before projecting, so the two methods must build the capsule the same way.
 */
package com.talnetor

object MatchCapsuleConnectedPlayerLoop {
    fun validate(input: MatchCapsuleConnectedPlayerLoopInput): String? {
        // The seed and context are checked before finalize receives them, and an error here ends
        // validation at once.
        MatchCapsuleFinalizer.validate(input.officialResult, input.finalization)
            ?.let { return it }

        var finalized = MatchCapsuleFinalizer.finalize(
            seed = input.officialResult,
            context = input.finalization
        )

        input.liveAttachment?.let { attachment ->
            MatchCapsuleLiveLinkBridge.validate(
                capsule = finalized,
                liveMatch = attachment.liveMatch,
                streamSessionId = attachment.streamSessionId,
                replayUrl = attachment.replayUrl
            )?.let { return it }

            // When attach returns null, the finalized capsule is kept as it was, so the projector
            // then checks the capsule without the live link.
            finalized = MatchCapsuleLiveLinkBridge.attach(
                capsule = finalized,
                liveMatch = attachment.liveMatch,
                streamSessionId = attachment.streamSessionId,
                replayUrl = attachment.replayUrl
            ) ?: finalized
        }

        return MatchCapsulePostMatchProjector.validate(
            capsule = finalized,
            historyContext = input.historyContext,
            presentationContext = input.presentationContext
        )
    }

    fun run(input: MatchCapsuleConnectedPlayerLoopInput): MatchCapsuleConnectedPlayerLoopOutput {
        val validation = validate(input)
        // The message lambda runs only when validation is non-null, so the thrown text is the
        // failing stage's own message.
        require(validation == null) { validation ?: "MATCH CAPSULE CONNECTED PLAYER LOOP IS INVALID" }

        // The capsule is built again here instead of being taken from validate, so finalize and
        // attach run twice for each call.
        var finalized = MatchCapsuleFinalizer.finalize(
            seed = input.officialResult,
            context = input.finalization
        )

        input.liveAttachment?.let { attachment ->
            finalized = MatchCapsuleLiveLinkBridge.attach(
                capsule = finalized,
                liveMatch = attachment.liveMatch,
                streamSessionId = attachment.streamSessionId,
                replayUrl = attachment.replayUrl
            ) ?: finalized
        }

        val projection = MatchCapsulePostMatchProjector.project(
            capsule = finalized,
            historyContext = input.historyContext,
            presentationContext = input.presentationContext
        )

        return MatchCapsuleConnectedPlayerLoopOutput(
            capsule = finalized,
            projection = projection
        )
    }
}
