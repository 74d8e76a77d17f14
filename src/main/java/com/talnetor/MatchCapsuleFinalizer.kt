/*
 * Turns an official result seed plus a context into a normalized MatchCapsule. validate runs the
 * seed contract, then checks player IDs, the capsule ID and timestamps, then builds a trial
 * capsule for the capsule contract. finalize throws IllegalArgumentException on any message,
 * otherwise builds the capsule again.
 */
package com.talnetor

import java.util.Locale

object MatchCapsuleFinalizer {
    /**
     * Returns null when every check passes, otherwise the first failing message; checks run in a
     * fixed order and stop at the first failure.
     */
    fun validate(
        seed: MatchCapsuleOfficialResultSeed,
        context: MatchCapsuleFinalizationContext
    ): String? {
        MatchCapsuleOfficialResultSeedContract.validate(seed)?.let { return it }

        // IDs are trimmed and uppercased before the prefix test, so " bhl-12 " passes as BHL-12.
        val playerIds = listOf(seed.playerOne.playerId, seed.playerTwo.playerId)
            .map { it.trim().uppercase(Locale.ROOT) }

        if (playerIds.any { !it.startsWith("BHL-") }) {
            return "MATCH CAPSULE FINALIZATION REQUIRES PERMANENT BHL PLAYER IDS"
        }

        if (context.capsuleId.isBlank()) {
            return "MATCH CAPSULE FINALIZATION REQUIRES CAPSULE ID"
        }

        // Example: a start of 1000 and an end of 900 fails; a start and end both 0 pass, since
        // equal times are allowed.
        if (
            context.startedAtMillis < 0L ||
            context.endedAtMillis < context.startedAtMillis
        ) {
            return "MATCH CAPSULE FINALIZATION TIME RANGE IS INVALID"
        }

        if (context.publishedAtMillis < context.endedAtMillis) {
            return "MATCH CAPSULE FINALIZATION CANNOT PUBLISH BEFORE MATCH END"
        }

        // Evidence captured at 1600 with publication at 1500 is rejected, while a capture time
        // exactly equal to publication is allowed.
        if (
            context.verificationEvidence.any {
                it.capturedAtMillis > context.publishedAtMillis
            }
        ) {
            return "MATCH CAPSULE VERIFICATION EVIDENCE CANNOT COME FROM THE FUTURE"
        }

        val capsule = buildUnchecked(seed, context)

        return MatchCapsuleContract.validate(capsule)
    }

    fun finalize(
        seed: MatchCapsuleOfficialResultSeed,
        context: MatchCapsuleFinalizationContext
    ): MatchCapsule {
        validate(seed, context)?.let {
            throw IllegalArgumentException(it)
        }

        return buildUnchecked(seed, context)
    }

    /**
     * A blank competition name or table ID becomes null, and the player and winner IDs get the
     * same trim-and-uppercase used in validate.
     */
    private fun buildUnchecked(
        seed: MatchCapsuleOfficialResultSeed,
        context: MatchCapsuleFinalizationContext
    ) =
        MatchCapsule(
            capsuleId = context.capsuleId.trim(),
            matchId = seed.matchId.trim(),
            competitionId = seed.competitionId.trim(),
            competitionName = context.competitionName?.trim()?.takeIf {
                it.isNotEmpty()
            },
            tableId = seed.tableId?.trim()?.takeIf { it.isNotEmpty() },
            startedAtMillis = context.startedAtMillis,
            endedAtMillis = context.endedAtMillis,
            playerOne = seed.playerOne.copy(
                playerId = seed.playerOne.playerId.trim().uppercase(Locale.ROOT),
                displayName = seed.playerOne.displayName.trim()
            ),
            playerTwo = seed.playerTwo.copy(
                playerId = seed.playerTwo.playerId.trim().uppercase(Locale.ROOT),
                displayName = seed.playerTwo.displayName.trim()
            ),
            winnerPlayerId = seed.winnerPlayerId.trim()
                .uppercase(Locale.ROOT),
            null,
            null,
            verificationStatus = context.verificationStatus,
            verificationEvidence = context.verificationEvidence,
            publishedAtMillis = context.publishedAtMillis
        )
}
