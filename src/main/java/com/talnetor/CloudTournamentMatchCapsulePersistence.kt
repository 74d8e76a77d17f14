/*
 * Checks and serialises a tournament match capsule for its first stored write, and compares a
 * stored record back against a capsule. Both validators return the first failing rule as an
 * upper-case message, or null when every rule passes. values checks nothing itself, so callers run
 * the validators before building the map it returns. samePermanentResult reads back the field
 * names that values writes. IDs are normalised the same way in every method: trimmed, and player
 * IDs also upper-cased, so stored and incoming values compare equal.
 */
package com.talnetor

object CloudTournamentMatchCapsulePersistence {

    /**
     * Matches normalised IDs only: for example " bhl-us-abc123def456 " becomes
     * "BHL-US-ABC123DEF456", which fits two letters, then twelve letters or digits.
     */
    private val permanentPlayerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")

    fun validateInitial(
        tournamentId: String,
        matchId: String,
        capsule: MatchCapsule,
    ): String? {
        // Shared contract rules run first, so their message wins over any tournament-specific one
        // below.
        MatchCapsuleContract.validate(capsule)?.let { return it }
        if (tournamentId.trim().isBlank() || matchId.trim().isBlank()) {
            return "TOURNAMENT AND MATCH ID ARE REQUIRED"
        }
        // A null competitionId compares as null against a trimmed string, so it always fails here.
        if (capsule.competitionId?.trim() != tournamentId.trim()) {
            return "MATCH CAPSULE COMPETITION DOES NOT MATCH TOURNAMENT"
        }
        if (capsule.matchId.trim() != matchId.trim()) {
            return "MATCH CAPSULE MATCH ID DOES NOT MATCH TOURNAMENT MATCH"
        }
        // Indexes 0 and 1 are the two players and index 2 is the winner; the winner is only
        // pattern-checked here.
        val identities = listOf(
            capsule.playerOne.playerId,
            capsule.playerTwo.playerId,
            capsule.winnerPlayerId,
        ).map { it.trim().uppercase() }
        if (!identities.all(permanentPlayerIdPattern::matches)) {
            return "TOURNAMENT MATCH CAPSULE PERSISTENCE REQUIRES PERMANENT BHL PLAYER IDS"
        }
        // Compared after normalisation, so IDs that differ only in case or surrounding spaces
        // count as the same player.
        if (identities[0] == identities[1]) {
            return "TOURNAMENT MATCH CAPSULE REQUIRES TWO DISTINCT PERMANENT PLAYERS"
        }
        // Verification, evidence and stream or replay identity are rejected on first write; values
        // also writes them as fixed empty or unverified values.
        if (capsule.verificationStatus != MatchCapsuleVerificationStatus.UNVERIFIED) {
            return "INITIAL TOURNAMENT MATCH CAPSULE MUST BE UNVERIFIED"
        }
        if (capsule.verificationEvidence.isNotEmpty()) {
            return "INITIAL TOURNAMENT MATCH CAPSULE CANNOT INCLUDE VISION EVIDENCE"
        }
        if (capsule.streamSessionId != null || capsule.replayUrl != null) {
            return "INITIAL TOURNAMENT MATCH CAPSULE CANNOT INCLUDE STREAM OR REPLAY IDENTITY"
        }
        return null
    }

    fun validateAuthoritativeMetadata(
        capsule: MatchCapsule,
        tournamentName: String,
        playerOneDisplayName: String,
        playerTwoDisplayName: String,
    ): String? {
        // A null competition name becomes empty, so it passes only when the given tournament name
        // trims to empty.
        if ((capsule.competitionName?.trim().orEmpty()) != tournamentName.trim()) {
            return "MATCH CAPSULE COMPETITION NAME DOES NOT MATCH TOURNAMENT"
        }
        if (capsule.playerOne.displayName.trim() != playerOneDisplayName.trim() ||
            capsule.playerTwo.displayName.trim() != playerTwoDisplayName.trim()
        ) {
            return "MATCH CAPSULE PLAYER NAMES DO NOT MATCH TOURNAMENT ENTRANTS"
        }
        return null
    }

    /**
     * Verification and stream fields come from constants rather than the capsule, and a null
     * competitionId or tableId is stored as an empty string.
     */
    fun values(capsule: MatchCapsule, actorUid: String): Map<String, Any> = hashMapOf(
        "capsuleId" to capsule.capsuleId.trim(),
        "matchId" to capsule.matchId.trim(),
        "competitionId" to (capsule.competitionId?.trim() ?: ""),
        "competitionName" to (capsule.competitionName?.trim().orEmpty()),
        "tableId" to (capsule.tableId?.trim().orEmpty()),
        "startedAtMillis" to capsule.startedAtMillis,
        "endedAtMillis" to capsule.endedAtMillis,
        "playerOnePlayerId" to capsule.playerOne.playerId.trim().uppercase(),
        "playerOneDisplayName" to capsule.playerOne.displayName.trim(),
        "playerOneScore" to capsule.playerOne.score,
        "playerTwoPlayerId" to capsule.playerTwo.playerId.trim().uppercase(),
        "playerTwoDisplayName" to capsule.playerTwo.displayName.trim(),
        "playerTwoScore" to capsule.playerTwo.score,
        "winnerPlayerId" to capsule.winnerPlayerId.trim().uppercase(),
        "verificationStatus" to MatchCapsuleVerificationStatus.UNVERIFIED.name,
        "verificationEvidence" to emptyList<Any>(),
        "streamSessionId" to "",
        "replayUrl" to "",
        "publishedAtMillis" to capsule.publishedAtMillis,
        "createdByUid" to actorUid,
    )

    /**
     * Exact equality between a stored capsule record and the given capsule.
     */
    fun samePermanentResult(existing: Map<String, Any?>, capsule: MatchCapsule): Boolean {
        // Scores and times are read through Number, so a stored Long or Double still compares
        // equal with the capsule's Int or Long.
        fun participant(prefix: String, participant: MatchCapsuleParticipant): Boolean =
            existing[prefix + "PlayerId"] == participant.playerId.trim().uppercase() &&
                existing[prefix + "DisplayName"] == participant.displayName.trim() &&
                (existing[prefix + "Score"] as? Number)?.toInt() == participant.score

        // Covers identity, times, participants, winner and publish time, and requires the stored
        // status to be UNVERIFIED; evidence, stream, replay and createdByUid are not compared.
        return existing["capsuleId"] == capsule.capsuleId.trim() &&
            existing["matchId"] == capsule.matchId.trim() &&
            existing["competitionId"] == capsule.competitionId?.trim() &&
            existing["competitionName"] == capsule.competitionName?.trim().orEmpty() &&
            existing["tableId"] == capsule.tableId?.trim().orEmpty() &&
            (existing["startedAtMillis"] as? Number)?.toLong() == capsule.startedAtMillis &&
            (existing["endedAtMillis"] as? Number)?.toLong() == capsule.endedAtMillis &&
            participant("playerOne", capsule.playerOne) &&
            participant("playerTwo", capsule.playerTwo) &&
            existing["winnerPlayerId"] == capsule.winnerPlayerId.trim().uppercase() &&
            existing["verificationStatus"] == MatchCapsuleVerificationStatus.UNVERIFIED.name &&
            (existing["publishedAtMillis"] as? Number)?.toLong() == capsule.publishedAtMillis
    }
}
