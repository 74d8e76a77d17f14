/*
 * Describes a match result correction: original and corrected winner, loser and scores, the
 * bracket slot changes they cause, reset matches to clear or prepare, completion state and
 * placement details. A derived list collects every match the plan touches.
 */
package com.talnetor

data class CloudTournamentCorrectionPlan(
    val originalWinner: CloudBracketParticipant,
    val originalLoser: CloudBracketParticipant,
    val originalScoreOne: Int,
    val originalScoreTwo: Int,
    val correctedWinner: CloudBracketParticipant,
    val correctedLoser: CloudBracketParticipant,
    val correctedScoreOne: Int,
    val correctedScoreTwo: Int,
    val winnerChanged: Boolean,
    val slotChanges: List<CloudTournamentCorrectionSlotChange>,
    val resetMatchToClear: String?,
    val resetMatchToPrepare: String?,
    val completion: CloudTournamentCorrectionCompletion,
    val championEntrantId: String?,
    val championDisplayName: String?,
    val runnerUpEntrantId: String?,
    val runnerUpDisplayName: String?,
    val moneyPlace: Int?
) {
    /**
     * Recomputed on each access; slot-change ids come first, then clear, then prepare, duplicates
     * dropped, e.g. changes on m1, m2, m1 with clear m3 give [m1, m2, m3].
     */
    val affectedMatchIds: List<String>
        get() = (
            slotChanges.map { it.matchId } +
                listOfNotNull(resetMatchToClear, resetMatchToPrepare)
        ).distinct()
}
