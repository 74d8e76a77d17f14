/*
 * Turns a match capsule into the input for a presentation card shown from one participant's side,
 * and builds that card through BilliardHutchMatchCapsuleContract. validate checks the capsule,
 * then checks that the perspective player is a participant, then passes the unchecked input to the
 * card contract's own validation. toPresentationInput and build run validate first and throw
 * IllegalArgumentException with its message. Player ids are compared trimmed and ignoring case
 * throughout.
 */
package com.talnetor

object MatchCapsulePresentationBridge {

    fun validate(
        capsule: MatchCapsule,
        context: MatchCapsulePresentationContext
    ): String? {
        MatchCapsuleContract.validate(capsule)?.let { return it }

        // Trimming first means an id made only of spaces counts as missing.
        val perspectiveId = context.perspectivePlayerId.trim()
        if (perspectiveId.isBlank()) {
            return "MATCH CAPSULE PERSPECTIVE PLAYER IS REQUIRED"
        }

        if (!capsule.isParticipant(perspectiveId)) {
            return "MATCH CAPSULE PERSPECTIVE PLAYER MUST BE A PARTICIPANT"
        }

        // The unchecked mapping can run here because the perspective player has just been
        // confirmed as a participant; the card contract's result becomes validate's answer.
        return BilliardHutchMatchCapsuleContract.validate(
            toPresentationInputUnchecked(capsule, context)
        )
    }

    fun toPresentationInput(
        capsule: MatchCapsule,
        context: MatchCapsulePresentationContext
    ): BilliardHutchMatchCapsuleInput {
        validate(capsule, context)?.let { throw IllegalArgumentException(it) }
        return toPresentationInputUnchecked(capsule, context)
    }

    fun build(
        capsule: MatchCapsule,
        context: MatchCapsulePresentationContext
    ): BilliardHutchMatchCapsule {
        return BilliardHutchMatchCapsuleContract.build(toPresentationInput(capsule, context))
    }

    /**
     * Expects validate to have passed: participantFor returns playerTwo for any id that does not
     * match playerOne.
     */
    private fun toPresentationInputUnchecked(
        capsule: MatchCapsule,
        context: MatchCapsulePresentationContext
    ): BilliardHutchMatchCapsuleInput {
        val perspective = capsule.participantFor(context.perspectivePlayerId)
        // The opponent is whichever player the perspective is not; for example, a perspective of "
        // bhl-7 " against playerOne "BHL-7" makes playerTwo the opponent.
        val opponent = if (perspective.playerId.sameCapsulePlayer(capsule.playerOne.playerId)) {
            capsule.playerTwo
        } else {
            capsule.playerOne
        }

        return BilliardHutchMatchCapsuleInput(
            publicShareToken = context.publicShareToken.trim(),
            disciplineCode = context.disciplineCode.trim(),
            competitionSource = context.competitionSource,
            playerDisplayName = perspective.displayName.trim(),
            opponentDisplayName = opponent.displayName.trim(),
            playerScore = perspective.score,
            opponentScore = opponent.score,
            verificationStatus = capsule.safeVerificationStatus(),
            bhrBefore = context.bhrBefore,
            bhrAfter = context.bhrAfter,
            confidenceBefore = context.confidenceBefore,
            confidenceAfter = context.confidenceAfter,
            real8Performance = context.real8Performance,
            achievementsUnlocked = context.achievementsUnlocked,
            highlightCount = context.highlightCount
        )
    }

    /**
     * A capsule the contract treats as vision verified gives VISION_VERIFIED. VISION_REVIEWED with
     * at least one evidence entry gives PARTIAL. Everything else, including VISION_REVIEWED with
     * no evidence, gives NOT_VERIFIED.
     */
    private fun MatchCapsule.safeVerificationStatus(): HutchVisionVerificationStatus {
        return when {
            MatchCapsuleContract.isVisionVerified(this) -> HutchVisionVerificationStatus.VISION_VERIFIED
            verificationStatus == MatchCapsuleVerificationStatus.VISION_REVIEWED &&
                verificationEvidence.isNotEmpty() -> HutchVisionVerificationStatus.PARTIAL
            else -> HutchVisionVerificationStatus.NOT_VERIFIED
        }
    }

    private fun MatchCapsule.participantFor(playerId: String): MatchCapsuleParticipant {
        return if (playerId.sameCapsulePlayer(playerOne.playerId)) playerOne else playerTwo
    }

    private fun MatchCapsule.isParticipant(playerId: String): Boolean {
        return playerId.sameCapsulePlayer(playerOne.playerId) ||
            playerId.sameCapsulePlayer(playerTwo.playerId)
    }

    /**
     * Both sides are trimmed and compared ignoring case, so " BHL-1" matches "bhl-1".
     */
    private fun String.sameCapsulePlayer(other: String): Boolean {
        return trim().equals(other.trim(), ignoreCase = true)
    }
}
