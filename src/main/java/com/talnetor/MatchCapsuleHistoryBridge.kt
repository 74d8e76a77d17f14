/*
 * Projects a MatchCapsule into a PlayerMatchHistoryRecord using history-side context such as
 * source, discipline, country and venue. validateForHistory rechecks the capsule contract and the
 * context fields, then builds a trial record for the history contract. toHistoryRecord throws
 * IllegalArgumentException on any message and otherwise builds the record again.
 */
package com.talnetor

object MatchCapsuleHistoryBridge {
    /**
     * Returns null on success or the first failing message; the checks run in this order: capsule,
     * source ID, discipline, country, then the record contract.
     */
    fun validateForHistory(
        capsule: MatchCapsule,
        context: MatchCapsuleHistoryContext
    ): String? {
        MatchCapsuleContract.validate(capsule)?.let { return it }

        if (context.sourceId.isBlank()) {
            return "MATCH HISTORY SOURCE ID IS REQUIRED"
        }

        if (CueSportsCatalog.find(context.disciplineCode) == null) {
            return "UNKNOWN CUE-SPORT DISCIPLINE"
        }

        // Whatever the catalog returns must be exactly two characters, so the length check applies
        // to the normalized form rather than the raw input.
        val normalizedCountry =
            WorldCountryCatalog.normalizedCountryCode(context.countryCode)

        if (normalizedCountry.length != 2) {
            return "MATCH HISTORY REQUIRES A 2-LETTER COUNTRY CODE"
        }

        val record = projectUnchecked(capsule, context)

        return PlayerMatchHistoryContract.validate(record)
    }

    fun toHistoryRecord(
        capsule: MatchCapsule,
        context: MatchCapsuleHistoryContext
    ): PlayerMatchHistoryRecord {
        validateForHistory(capsule, context)?.let {
            throw IllegalArgumentException(it)
        }

        return projectUnchecked(capsule, context)
    }

    /**
     * The match date is the capsule's end time, and verified comes from the capsule contract's
     * vision check rather than from the capsule's status field.
     */
    private fun projectUnchecked(
        capsule: MatchCapsule,
        context: MatchCapsuleHistoryContext
    ) =
        PlayerMatchHistoryRecord(
            resultId = PlayerMatchHistoryContract.safeResultId(
                source = context.source,
                sourceId = context.sourceId,
                matchId = capsule.matchId
            ),
            source = context.source,
            sourceId = context.sourceId.trim(),
            matchId = capsule.matchId.trim(),
            disciplineCode = CueSportsCatalog.find(
                context.disciplineCode
            )?.code ?: context.disciplineCode.trim(),
            competitionDivision = context.competitionDivision,
            countryCode = WorldCountryCatalog.normalizedCountryCode(
                context.countryCode
            ),
            playedAtMillis = capsule.endedAtMillis,
            playerOneId = capsule.playerOne.playerId.trim(),
            playerTwoId = capsule.playerTwo.playerId.trim(),
            playerOneName = capsule.playerOne.displayName.trim(),
            playerTwoName = capsule.playerTwo.displayName.trim(),
            scoreOne = capsule.playerOne.score,
            scoreTwo = capsule.playerTwo.score,
            winnerPlayerId = capsule.winnerPlayerId.trim(),
            formatLabel = context.formatLabel.trim(),
            venue = context.venue.trim(),
            tableName = context.tableName.trim().ifBlank {
                // A blank context table name falls back to the capsule's table ID, or to an empty
                // string when that ID is null.
                capsule.tableId.orEmpty().trim()
            },
            verified = MatchCapsuleContract.isVisionVerified(capsule)
        )
}
