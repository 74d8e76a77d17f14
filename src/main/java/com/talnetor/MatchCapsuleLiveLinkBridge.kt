/*
 * Checks that a match capsule and a live match link describe the same match, then fills the
 * capsule's empty link fields from the live side. validate returns the first failure message, or
 * null if none. attach throws IllegalArgumentException on any such message, then copies and
 * revalidates the capsule.
 */
package com.talnetor

object MatchCapsuleLiveLinkBridge {
    fun validate(
        capsule: MatchCapsule,
        liveMatch: BilliardHutchLiveMatchLink,
        streamSessionId: String?,
        replayUrl: String?
    ): String? {
        // The capsule's own contract is checked first, so a malformed capsule reports that message
        // instead of any link mismatch.
        MatchCapsuleContract.validate(capsule)?.let { return it }
        // attach relies on this null check when it later dereferences identity with !!.
        val identity = liveMatch.identity ?: return "MATCH CAPSULE LIVE LINK REQUIRES COMPLETE MATCH IDENTITY"
        if (!liveMatch.isComplete) return "MATCH CAPSULE LIVE LINK REQUIRES COMPLETE PLAYER IDENTITY"
        // Match IDs are trimmed but compared case-sensitively, so " m1" matches "m1" while "M1"
        // does not.
        if (capsule.matchId.trim() != identity.matchId.trim()) return "MATCH CAPSULE LIVE LINK MATCH ID MISMATCH"
        val capsuleCompetition = capsule.competitionId?.trim().orEmpty()
        // A null or blank capsule competition id skips this check, and attach then takes the live
        // source id.
        if (capsuleCompetition.isNotEmpty() && capsuleCompetition != identity.sourceId.trim()) {
            return "MATCH CAPSULE LIVE LINK COMPETITION ID MISMATCH"
        }
        // Player ids are compared as trimmed, uppercased sets, so seat order is ignored: capsule
        // (a, b) matches live (B, A).
        val capsulePlayerIds = setOf(
            capsule.playerOne.playerId.trim().uppercase(),
            capsule.playerTwo.playerId.trim().uppercase()
        )
        val livePlayerIds = setOf(
            liveMatch.playerOneId.trim().uppercase(),
            liveMatch.playerTwoId.trim().uppercase()
        )
        if (capsulePlayerIds != livePlayerIds) return "MATCH CAPSULE LIVE LINK PLAYER ID MISMATCH"
        val canonicalSessionId = streamSessionId?.trim().orEmpty()
        // A supplied but blank session id is rejected, while null means none was given.
        if (streamSessionId != null && canonicalSessionId.isEmpty()) return "MATCH CAPSULE LIVE STREAM SESSION ID CANNOT BE BLANK"
        if (capsule.streamSessionId != null && canonicalSessionId.isNotEmpty() && capsule.streamSessionId.trim() != canonicalSessionId) {
            return "MATCH CAPSULE LIVE STREAM SESSION ID MISMATCH"
        }
        // Replay URLs only have to agree when both sides carry one.
        if (capsule.replayUrl != null && replayUrl != null && capsule.replayUrl.trim() != replayUrl.trim()) {
            return "MATCH CAPSULE LIVE REPLAY URL MISMATCH"
        }
        if (replayUrl != null && !replayUrl.trim().startsWith("https://", ignoreCase = true)) {
            return "MATCH CAPSULE LIVE REPLAY URL MUST USE HTTPS"
        }
        return null
    }
    fun attach(
        capsule: MatchCapsule,
        liveMatch: BilliardHutchLiveMatchLink,
        streamSessionId: String?,
        replayUrl: String?
    ): MatchCapsule {
        validate(capsule, liveMatch, streamSessionId, replayUrl)?.let { throw IllegalArgumentException(it) }
        // Existing capsule values win, and live values only fill nulls. A blank table name stays
        // null.
        val linked = capsule.copy(
            competitionId = capsule.competitionId ?: liveMatch.identity!!.sourceId,
            tableId = capsule.tableId ?: liveMatch.tableName.trim().ifEmpty { null },
            streamSessionId = capsule.streamSessionId ?: streamSessionId?.trim(),
            replayUrl = capsule.replayUrl ?: replayUrl?.trim()
        )
        // The filled-in copy is checked against the contract again before it is returned.
        MatchCapsuleContract.validate(linked)?.let { throw IllegalArgumentException(it) }
        return linked
    }
}
