/*
 * Checks a match-card input against fixed rules and turns a valid one into a public share card.
 * validate reports only the first rule that fails, as an uppercase message, or null when every
 * rule passes. build runs validate first and throws on any message. It then derives the win flag,
 * score text, headline, verification label, and the rating and confidence changes.
 */
package com.talnetor

/**
 * Validation and projection for public-safe match highlight cards.
 */
object BilliardHutchMatchCapsuleContract {
    /**
     * Accepts 12 to 80 characters, each a letter, digit, underscore or hyphen. Anything shorter,
     * longer or containing other characters fails.
     */
    private val safeShareToken = Regex("^[A-Za-z0-9_-]{12,80}$")

    /**
     * Checks run in order and stop at the first failure, so an input with both a bad token and
     * negative scores returns only the token message.
     */
    fun validate(input: BilliardHutchMatchCapsuleInput): String? {
        val disciplineCode = CueSportsCatalog.find(input.disciplineCode)?.code
        return when {
            !safeShareToken.matches(input.publicShareToken) ->
                "PUBLIC SHARE TOKEN MUST BE OPAQUE AND URL SAFE"
            disciplineCode == null -> "UNKNOWN CUE-SPORT DISCIPLINE"
            input.playerDisplayName.isBlank() || input.opponentDisplayName.isBlank() ->
                "BOTH PLAYER DISPLAY NAMES ARE REQUIRED"
            input.playerScore < 0 || input.opponentScore < 0 -> "SCORES CANNOT BE NEGATIVE"
            // A null before or after value skips its range check. Bounds are inclusive, so 1000
            // passes and 1001 fails.
            input.bhrBefore != null && input.bhrBefore !in 0..1000 ->
                "BHR BEFORE IS OUT OF RANGE"
            input.bhrAfter != null && input.bhrAfter !in 0..1000 ->
                "BHR AFTER IS OUT OF RANGE"
            input.confidenceBefore != null && input.confidenceBefore !in 0..100 ->
                "CONFIDENCE BEFORE IS OUT OF RANGE"
            input.confidenceAfter != null && input.confidenceAfter !in 0..100 ->
                "CONFIDENCE AFTER IS OUT OF RANGE"
            input.highlightCount < 0 -> "HIGHLIGHT COUNT CANNOT BE NEGATIVE"
            // Compares the catalog's code rather than the raw input text.
            disciplineCode != "REAL8" && input.real8Performance != null ->
                "REAL 8 PERFORMANCE CREDIT ONLY APPLIES TO REAL 8-BALL"
            else -> null
        }
    }

    fun build(input: BilliardHutchMatchCapsuleInput): BilliardHutchMatchCapsule {
        val error = validate(input)
        // require throws IllegalArgumentException carrying the validation message.
        require(error == null) { error ?: "" }
        val code = CueSportsCatalog.find(input.disciplineCode)?.code
            ?: error("Validated discipline disappeared")
        // A tie counts as not won, so 3-3 gets the "vs" headline.
        val won = input.playerScore > input.opponentScore
        val score = "${input.playerScore}-${input.opponentScore}"
        val headline = if (won) {
            "${input.playerDisplayName.trim()} defeated ${input.opponentDisplayName.trim()} $score"
        } else {
            "${input.playerDisplayName.trim()} vs ${input.opponentDisplayName.trim()} — $score"
        }
        return BilliardHutchMatchCapsule(
            publicShareToken = input.publicShareToken,
            disciplineCode = code,
            competitionSource = input.competitionSource,
            headline = headline,
            finalScore = score,
            won = won,
            verificationLabel = verificationLabel(input.verificationStatus),
            bhrDelta = delta(input.bhrBefore, input.bhrAfter),
            confidenceDelta = delta(input.confidenceBefore, input.confidenceAfter),
            real8FinishLabel = input.real8Performance?.reason,
            achievementsUnlocked = input.achievementsUnlocked
                .distinctBy { it.code }
                .toList(),
            highlightCount = input.highlightCount,
        )
    }

    fun verificationLabel(status: HutchVisionVerificationStatus): String = when (status) {
        HutchVisionVerificationStatus.VISION_VERIFIED -> "VISION VERIFIED"
        HutchVisionVerificationStatus.PARTIAL -> "PARTIAL VISION EVIDENCE"
        HutchVisionVerificationStatus.NOT_VERIFIED -> "STANDARD MATCH RECORD"
    }

    /**
     * Both values must be present. Before 640 and after 655 gives 15, and a drop gives a negative
     * number.
     */
    private fun delta(before: Int?, after: Int?): Int? =
        if (before == null || after == null) null else after - before
}
