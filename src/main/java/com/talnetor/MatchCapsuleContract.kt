/*
 * Checks a finished match capsule against ordered rules and returns the first failing rule's
 * message, or null when every rule passes. Player and winner ids are compared after trimming and
 * uppercasing, so case and surrounding spaces do not tell players apart. canPublish,
 * isHistoryReady and isVisionVerified are all built on validate.
 */
package com.talnetor

object MatchCapsuleContract {
    fun validate(capsule: MatchCapsule): String? {
        val playerOneId = capsule.playerOne.playerId.trim().uppercase()
        val playerTwoId = capsule.playerTwo.playerId.trim().uppercase()
        val winnerId = capsule.winnerPlayerId.trim().uppercase()

        // Order matters: each branch may rely on the earlier ones having passed, and only one
        // message is returned. For example, players "p1" and "P2" with winner " p2 " normalize to
        // P2 and pass the participant check; scores 3 and 1 then give the mismatch message,
        // because P2's 1 is not above 3.
        return when {
            capsule.capsuleId.isBlank() -> "MATCH CAPSULE ID IS REQUIRED"
            capsule.matchId.isBlank() -> "MATCH CAPSULE REQUIRES MATCH ID"

            playerOneId.isBlank() || playerTwoId.isBlank() ->
                "MATCH CAPSULE REQUIRES TWO PLAYER IDS"

            playerOneId == playerTwoId ->
                "MATCH CAPSULE PLAYERS MUST BE DIFFERENT"

            // Lengths are measured after trimming, so a name of " A " fails because it trims to
            // "A".
            capsule.playerOne.displayName.trim().length < 2 ||
                capsule.playerTwo.displayName.trim().length < 2 ->
                "MATCH CAPSULE REQUIRES PLAYER NAMES"

            capsule.playerOne.score < 0 || capsule.playerTwo.score < 0 ->
                "MATCH CAPSULE SCORES CANNOT BE NEGATIVE"

            // A match whose end equals its start is accepted.
            capsule.startedAtMillis < 0L ||
                capsule.endedAtMillis < capsule.startedAtMillis ->
                "MATCH CAPSULE TIME RANGE IS INVALID"

            winnerId !in setOf(playerOneId, playerTwoId) ->
                "MATCH CAPSULE WINNER MUST BE A PARTICIPANT"

            capsule.playerOne.score == capsule.playerTwo.score ->
                "MATCH CAPSULE FINAL SCORE CANNOT BE TIED"

            winnerId == playerOneId &&
                capsule.playerOne.score <= capsule.playerTwo.score ->
                "MATCH CAPSULE WINNER DOES NOT MATCH SCORE"

            winnerId == playerTwoId &&
                capsule.playerTwo.score <= capsule.playerOne.score ->
                "MATCH CAPSULE WINNER DOES NOT MATCH SCORE"

            // Publishing at exactly the end time passes.
            capsule.publishedAtMillis < capsule.endedAtMillis ->
                "MATCH CAPSULE CANNOT BE PUBLISHED BEFORE MATCH END"

            capsule.replayUrl != null && !isSafeReplayUrl(capsule.replayUrl) ->
                "MATCH CAPSULE REPLAY URL MUST USE HTTPS"

            capsule.verificationEvidence.any {
                validateEvidence(it) != null
            } -> "MATCH CAPSULE CONTAINS INVALID VERIFICATION EVIDENCE"

            capsule.verificationStatus == MatchCapsuleVerificationStatus.VISION_VERIFIED &&
                capsule.verificationEvidence.isEmpty() ->
                "VISION VERIFIED MATCH REQUIRES EVIDENCE"

            else -> null
        }
    }

    fun canPublish(capsule: MatchCapsule): Boolean = validate(capsule) == null

    fun isVisionVerified(capsule: MatchCapsule): Boolean {
        // validate already rejects VISION_VERIFIED with no evidence, so this is true only for that
        // status with non-empty, all-valid evidence on an otherwise valid capsule.
        return capsule.verificationStatus == MatchCapsuleVerificationStatus.VISION_VERIFIED &&
            capsule.verificationEvidence.isNotEmpty() &&
            validate(capsule) == null
    }

    fun isHistoryReady(capsule: MatchCapsule): Boolean = canPublish(capsule)

    /**
     * The limits apply to trimmed lengths: at least 2 for source and 3 for reference; a capture
     * time of zero is allowed.
     */
    private fun validateEvidence(evidence: MatchCapsuleEvidence): String? {
        return when {
            evidence.source.trim().length < 2 ->
                "EVIDENCE SOURCE IS REQUIRED"

            evidence.referenceId.trim().length < 3 ->
                "EVIDENCE REFERENCE IS REQUIRED"

            evidence.capturedAtMillis < 0L ->
                "EVIDENCE TIME IS INVALID"

            else -> null
        }
    }

    private fun isSafeReplayUrl(url: String): Boolean {
        return url.trim().startsWith("https://", ignoreCase = true)
    }
}
