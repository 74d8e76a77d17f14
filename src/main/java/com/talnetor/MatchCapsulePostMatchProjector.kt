/*
 * Checks that one match capsule can feed both a history record and a presentation view, then
 * builds both from it. validate returns the first error message it finds, or null when every check
 * passes. project turns any such message into an IllegalArgumentException, so the history and
 * presentation bridges only build from inputs that have passed every check.
 */
package com.talnetor

object MatchCapsulePostMatchProjector {

    fun validate(
        capsule: MatchCapsule,
        historyContext: MatchCapsuleHistoryContext,
        presentationContext: MatchCapsulePresentationContext
    ): String? {
        // Capsule contract errors are reported before either context is looked at.
        MatchCapsuleContract.validate(capsule)?.let { return it }

        // A code the catalog resolves is replaced by the catalog's code, otherwise it is just
        // trimmed, so both contexts are compared in the same form.
        val historyDiscipline = CueSportsCatalog.find(historyContext.disciplineCode)?.code
            ?: historyContext.disciplineCode.trim()

        val presentationDiscipline = CueSportsCatalog.find(presentationContext.disciplineCode)?.code
            ?: presentationContext.disciplineCode.trim()

        // The comparison ignores case, so "nine_ball" and "NINE_BALL" match; a mismatch is
        // reported even when each context would pass its own bridge.
        if (!historyDiscipline.equals(presentationDiscipline, ignoreCase = true)) {
            return "POST-MATCH PROJECTION DISCIPLINE MISMATCH"
        }

        MatchCapsuleHistoryBridge.validateForHistory(
            capsule = capsule,
            context = historyContext
        )?.let { return it }

        MatchCapsulePresentationBridge.validate(
            capsule = capsule,
            context = presentationContext
        )?.let { return it }

        return null
    }

    fun project(
        capsule: MatchCapsule,
        historyContext: MatchCapsuleHistoryContext,
        presentationContext: MatchCapsulePresentationContext
    ): MatchCapsulePostMatchProjection {
        // Reusing validate makes the thrown message the same text validate would return.
        validate(
            capsule = capsule,
            historyContext = historyContext,
            presentationContext = presentationContext
        )?.let { throw IllegalArgumentException(it) }

        return MatchCapsulePostMatchProjection(
            historyRecord = MatchCapsuleHistoryBridge.toHistoryRecord(
                capsule = capsule,
                context = historyContext
            ),
            presentation = MatchCapsulePresentationBridge.build(
                capsule = capsule,
                context = presentationContext
            )
        )
    }
}
