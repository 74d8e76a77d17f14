/*
 * Decides whether the score of a completed match may be corrected and, if so, builds a plan of how
 * the bracket must change. plan runs its checks in a fixed order (tournament status, match status,
 * reason length, a score that can finish the match, an actual change) and returns Blocked at the
 * first one that fails. It then routes both the recorded result and the corrected score through
 * CloudTournamentBracketRouter and checks every affected downstream match in targets. From the
 * differences it builds slot fills and clears, reset-match changes, the completion effect,
 * champion details and a money place. It only reads its inputs and returns either a Ready plan or
 * a Blocked message.
 */
package com.talnetor

object CloudTournamentResultCorrectionContract {
    /**
     * Both bounds apply to the trimmed reason, so "  ok  " counts as 2 characters and is blocked.
     */
    const val MIN_REASON_LENGTH = 5
    const val MAX_REASON_LENGTH = 180

    /**
     * targets is keyed by match id, and the lookups below always use the trimmed id. The first
     * message that matches the failure is returned, so an earlier check takes priority over a
     * later one.
     */
    fun plan(
        storedMatch: CloudTournamentMatch,
        administrativeWinnerSlot: CloudTournamentMatchSlot?,
        correctedScoreOne: Int,
        correctedScoreTwo: Int,
        reason: String,
        tournamentStatus: CloudTournamentStatus,
        targets: Map<String, CloudTournamentCorrectionTarget>
    ): CloudTournamentCorrectionDecision {
        if (tournamentStatus != CloudTournamentStatus.LIVE && tournamentStatus != CloudTournamentStatus.COMPLETE) {
            return CloudTournamentCorrectionDecision.Blocked("ONLY LIVE OR COMPLETED TOURNAMENTS CAN BE CORRECTED")
        }

        if (storedMatch.status != CloudTournamentMatchStatus.COMPLETE) {
            return CloudTournamentCorrectionDecision.Blocked("ONLY A COMPLETED MATCH CAN BE CORRECTED")
        }

        val cleanReason = reason.trim()
        if (cleanReason.length < MIN_REASON_LENGTH) {
            return CloudTournamentCorrectionDecision.Blocked("ENTER THE REASON FOR THIS CORRECTION")
        }

        if (cleanReason.length > MAX_REASON_LENGTH) {
            return CloudTournamentCorrectionDecision.Blocked(
                "CORRECTION REASON MUST BE $MAX_REASON_LENGTH CHARACTERS OR FEWER"
            )
        }

        if (!CloudTournamentScorekeeper.canFinalize(
                correctedScoreOne,
                correctedScoreTwo,
                storedMatch.raceTo
            )
        ) {
            return CloudTournamentCorrectionDecision.Blocked(
                "ONE PLAYER MUST REACH THE RACE TO ${storedMatch.raceTo}"
            )
        }

        // With an administrative winner, the recorded routing comes from a projection rather than
        // the scores. Re-entering the same score can then still change the outcome, so this check
        // is skipped.
        if (administrativeWinnerSlot == null &&
            correctedScoreOne == storedMatch.playerOneScore &&
            correctedScoreTwo == storedMatch.playerTwoScore
        ) {
            return CloudTournamentCorrectionDecision.Blocked(
                "THE CORRECTED SCORE IS THE SAME AS THE RECORDED SCORE"
            )
        }

        val originalRoutingMatch =
            if (administrativeWinnerSlot == null) {
                storedMatch
            } else {
                CloudTournamentAdministrativeResultContract.routingProjection(storedMatch, administrativeWinnerSlot)
            }

        // The corrected match keeps every stored field except the two scores, and its status is
        // forced to COMPLETE.
        val correctedMatch = storedMatch.copy(
            playerOneScore = correctedScoreOne,
            playerTwoScore = correctedScoreTwo,
            status = CloudTournamentMatchStatus.COMPLETE
        )

        val originalWinner = CloudTournamentBracketRouter.winner(originalRoutingMatch)
            ?: return CloudTournamentCorrectionDecision.Blocked("THE RECORDED WINNER COULD NOT BE RESOLVED")

        val originalLoser = CloudTournamentBracketRouter.loser(originalRoutingMatch)
            ?: return CloudTournamentCorrectionDecision.Blocked("THE RECORDED LOSER COULD NOT BE RESOLVED")

        val correctedWinner = CloudTournamentBracketRouter.winner(correctedMatch)
            ?: return CloudTournamentCorrectionDecision.Blocked("THE CORRECTED WINNER COULD NOT BE RESOLVED")

        val correctedLoser = CloudTournamentBracketRouter.loser(correctedMatch)
            ?: return CloudTournamentCorrectionDecision.Blocked("THE CORRECTED LOSER COULD NOT BE RESOLVED")

        // Winners are compared only by entrantId, so a change to a display field alone does not
        // count as a new winner.
        val winnerChanged = originalWinner.entrantId != correctedWinner.entrantId

        // A score-only correction never touches downstream matches. Its plan has no slot changes,
        // reset ids, champion or money place, and targets is never consulted.
        if (!winnerChanged) {
            return CloudTournamentCorrectionDecision.Ready(
                CloudTournamentCorrectionPlan(
                    originalWinner = originalWinner,
                    originalLoser = originalLoser,
                    originalScoreOne = storedMatch.playerOneScore,
                    originalScoreTwo = storedMatch.playerTwoScore,
                    correctedWinner = correctedWinner,
                    correctedLoser = correctedLoser,
                    correctedScoreOne = correctedScoreOne,
                    correctedScoreTwo = correctedScoreTwo,
                    winnerChanged = winnerChanged,
                    slotChanges = emptyList(),
                    resetMatchToClear = null,
                    resetMatchToPrepare = null,
                    completion = CloudTournamentCorrectionCompletion.UNCHANGED,
                    championEntrantId = null,
                    championDisplayName = null,
                    runnerUpEntrantId = null,
                    runnerUpDisplayName = null,
                    moneyPlace = null
                )
            )
        }

        val originalPlacements =
            CloudTournamentBracketRouter.placements(originalRoutingMatch)
        val correctedPlacements =
            CloudTournamentBracketRouter.placements(correctedMatch)

        val originalResetId =
            CloudTournamentBracketRouter.resetMatchIdIfNeeded(originalRoutingMatch)
        val correctedResetId =
            CloudTournamentBracketRouter.resetMatchIdIfNeeded(correctedMatch)

        // Gathers every match the old or new routing touches, including both reset ids, with ids
        // trimmed, blanks dropped and duplicates removed. For example, if both routings send
        // players to "M7" and "L3", each of those matches is checked once.
        val dependentMatchIds = buildList {
            addAll(originalPlacements.map { it.targetMatchId })
            addAll(correctedPlacements.map { it.targetMatchId })
            originalResetId?.let(::add)
            correctedResetId?.let(::add)
        }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // Requiring every dependent match to be loaded here is what lets the later getValue calls
        // use the trimmed ids without a missing-key failure.
        dependentMatchIds.forEach { targetId ->
            val target = targets[targetId]
                ?: return CloudTournamentCorrectionDecision.Blocked(
                    "BRACKET MATCH $targetId COULD NOT BE LOADED — REFRESH"
                )

            // A started downstream match cannot be rewired.
            if (target.started) {
                return CloudTournamentCorrectionDecision.Blocked(
                    "MATCH $targetId HAS ALREADY STARTED WITH A PLAYER FROM THIS RESULT. " +
                        "RESOLVE OR UNWIND $targetId FIRST, THEN CORRECT THIS MATCH."
                )
            }
        }

        // Each slot that the recorded result filled must still hold that same entrant; otherwise
        // the bracket has moved on since it was read.
        for (placement in originalPlacements) {
            val target = targets.getValue(placement.targetMatchId.trim())
            val currentEntrant = target.entrantIn(placement.targetSlot)

            if (currentEntrant != placement.participant.entrantId) {
                return CloudTournamentCorrectionDecision.Blocked(
                    "MATCH ${placement.targetMatchId} NO LONGER MATCHES THIS RESULT — REFRESH"
                )
            }
        }

        // Holds (trimmed id, slot) pairs so that a slot the corrected result refills is not also
        // cleared.
        val correctedTargets = correctedPlacements.map {
            it.targetMatchId.trim() to it.targetSlot
        }.toSet()

        // Fills come first, then a null participant clears each slot the original routing used
        // that the corrected one does not. For example, if the winner went to (M7, ONE) before and
        // now goes to (M8, ONE), the plan fills M8 and clears M7.
        val placementChanges = buildList {
            correctedPlacements.forEach {
                add(
                    CloudTournamentCorrectionSlotChange(
                        matchId = it.targetMatchId.trim(),
                        slot = it.targetSlot,
                        participant = it.participant
                    )
                )
            }

            originalPlacements
                .filter {
                    (it.targetMatchId.trim() to it.targetSlot) !in correctedTargets
                }
                .forEach {
                    add(
                        CloudTournamentCorrectionSlotChange(
                            matchId = it.targetMatchId.trim(),
                            slot = it.targetSlot,
                            participant = null
                        )
                    )
                }
        }

        val originalCompletion =
            CloudTournamentCompletionContract.evaluate(originalRoutingMatch)

        val correctedCompletion =
            CloudTournamentCompletionContract.evaluate(correctedMatch)

        // Only three transitions count as a completion effect; every other pair of kinds,
        // including RESET_REQUIRED on both sides, yields UNCHANGED.
        val completionEffect = when {
            originalCompletion.kind == CloudTournamentCompletionKind.COMPLETE &&
                correctedCompletion.kind == CloudTournamentCompletionKind.COMPLETE ->
                CloudTournamentCorrectionCompletion.CHAMPION_CHANGED

            originalCompletion.kind == CloudTournamentCompletionKind.COMPLETE &&
                correctedCompletion.kind == CloudTournamentCompletionKind.RESET_REQUIRED ->
                CloudTournamentCorrectionCompletion.REOPENED_FOR_RESET

            originalCompletion.kind == CloudTournamentCompletionKind.RESET_REQUIRED &&
                correctedCompletion.kind == CloudTournamentCompletionKind.COMPLETE ->
                CloudTournamentCorrectionCompletion.COMPLETED_WITHOUT_RESET

            else ->
                CloudTournamentCorrectionCompletion.UNCHANGED
        }

        // A reset id that only the original routing produced is cleared, and one that only the
        // corrected routing produced is prepared. The same id on both sides yields neither. For
        // example, original null and corrected "GF2" gives prepare "GF2" and clear null.
        val resetClearId =
            originalResetId
                ?.trim()
                ?.takeIf {
                    it.isNotBlank() &&
                        it != correctedResetId?.trim()
                }

        val resetPrepareId =
            correctedResetId
                ?.trim()
                ?.takeIf {
                    it.isNotBlank() &&
                        it != originalResetId?.trim()
                }

        // A reset match about to be prepared must have both player slots blank.
        if (resetPrepareId != null) {
            val resetTarget = targets.getValue(resetPrepareId)

            if (
                resetTarget.playerOneEntrantId.isNotBlank() ||
                resetTarget.playerTwoEntrantId.isNotBlank()
            ) {
                return CloudTournamentCorrectionDecision.Blocked(
                    "RESET MATCH $resetPrepareId ALREADY HAS PLAYERS — REFRESH"
                )
            }
        }

        // Round labels come only from corrected targets that are present in targets; a missing one
        // is skipped rather than blocking the correction.
        val completedMatchRoundLabels =
            correctedPlacements.mapNotNull {
                targets[it.targetMatchId.trim()]?.roundLabel
            }

        val awardedMoneyPlace =
            CloudTournamentMoneyPlacementContract.placementForCompletedMatch(
                match = correctedMatch,
                targetRoundLabels = completedMatchRoundLabels
            )

        // Champion details are only reported when the corrected result completes the tournament.
        val champion =
            correctedCompletion.takeIf { it.kind == CloudTournamentCompletionKind.COMPLETE }

        // This plan carries the full set of bracket changes, used only when the winner has
        // changed.
        return CloudTournamentCorrectionDecision.Ready(
            CloudTournamentCorrectionPlan(
                originalWinner = originalWinner,
                originalLoser = originalLoser,
                originalScoreOne = storedMatch.playerOneScore,
                originalScoreTwo = storedMatch.playerTwoScore,
                correctedWinner = correctedWinner,
                correctedLoser = correctedLoser,
                correctedScoreOne = correctedScoreOne,
                correctedScoreTwo = correctedScoreTwo,
                winnerChanged = winnerChanged,
                slotChanges = placementChanges,
                resetMatchToClear = resetClearId,
                resetMatchToPrepare = resetPrepareId,
                completion = completionEffect,
                championEntrantId = champion?.championEntrantId,
                championDisplayName = champion?.championDisplayName,
                runnerUpEntrantId = champion?.runnerUpEntrantId,
                runnerUpDisplayName = champion?.runnerUpDisplayName,
                moneyPlace = awardedMoneyPlace
            )
        )
    }
}
