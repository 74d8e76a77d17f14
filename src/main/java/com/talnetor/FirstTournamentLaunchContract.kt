/*
 * Fixes the first tournament's player cap, per-player cent amounts and place percentages, and
 * derives three things from them: a player-count check, a money breakdown and a verification tier.
 * moneySummary runs validatePlayerCount first and throws with its message, so every summary it
 * returns is for 1 to 64 players. verificationTier's result feeds canFinalizeOfficialResult.
 */
package com.talnetor

/** Launch rules for the first tournament. Money is integer cents. */
object FirstTournamentLaunchContract {
    const val MAX_PLAYERS: Int = 64
    const val ENTRY_FEE_CENTS: Int = 2500
    /**
     * Prize, host and BILLIARDHUTCH shares add up to 2500 cents, the whole entry fee.
     */
    const val PRIZE_FUND_PER_PLAYER_CENTS: Int = 2000
    const val HOST_PER_PLAYER_CENTS: Int = 300
    const val BILLIARDHUTCH_PER_PLAYER_CENTS: Int = 200
    const val TV_TABLE_COUNT: Int = 1

    /**
     * The four place percentages add up to 100.
     */
    const val FIRST_PLACE_PERCENT: Int = 40
    const val SECOND_PLACE_PERCENT: Int = 30
    const val THIRD_PLACE_PERCENT: Int = 20
    const val FOURTH_PLACE_PERCENT: Int = 10

    /**
     * Returns an error message when the count is outside 1..MAX_PLAYERS, otherwise null.
     */
    fun validatePlayerCount(playerCount: Int): String? = when {
        playerCount < 1 -> "AT LEAST ONE PLAYER IS REQUIRED"
        playerCount > MAX_PLAYERS -> "FIRST TOURNAMENT IS LIMITED TO $MAX_PLAYERS PLAYERS"
        else -> null
    }

    data class MoneySummary(
        val playerCount: Int,
        val grossEntryCents: Int,
        val prizeFundCents: Int,
        val hostShareCents: Int,
        val billiardHutchShareCents: Int,
        val firstPlaceCents: Int,
        val secondPlaceCents: Int,
        val thirdPlaceCents: Int,
        val fourthPlaceCents: Int
    )

    fun moneySummary(playerCount: Int): MoneySummary {
        validatePlayerCount(playerCount)?.let { throw IllegalArgumentException(it) }
        val grossEntryCents = playerCount * ENTRY_FEE_CENTS
        val prizeFundCents = playerCount * PRIZE_FUND_PER_PLAYER_CENTS
        /**
         * A place is paid only when enough players exist to fill it. For 3 players the fund is
         * 6000, second gets 1800, third 1200 and fourth 0.
         */
        val secondPlaceCents = if (playerCount >= 2) prizeFundCents * SECOND_PLACE_PERCENT / 100 else 0
        val thirdPlaceCents = if (playerCount >= 3) prizeFundCents * THIRD_PLACE_PERCENT / 100 else 0
        val fourthPlaceCents = if (playerCount >= 4) prizeFundCents * FOURTH_PLACE_PERCENT / 100 else 0
        /**
         * First place takes whatever remains, so the places always sum to the fund exactly. With 3
         * players first gets 3000, absorbing fourth's unpaid share.
         */
        val firstPlaceCents = prizeFundCents - secondPlaceCents - thirdPlaceCents - fourthPlaceCents
        return MoneySummary(
            playerCount = playerCount,
            grossEntryCents = grossEntryCents,
            prizeFundCents = prizeFundCents,
            hostShareCents = playerCount * HOST_PER_PLAYER_CENTS,
            billiardHutchShareCents = playerCount * BILLIARDHUTCH_PER_PLAYER_CENTS,
            firstPlaceCents = firstPlaceCents,
            secondPlaceCents = secondPlaceCents,
            thirdPlaceCents = thirdPlaceCents,
            fourthPlaceCents = fourthPlaceCents
        )
    }

    fun verificationTier(
        streamedOnOfficialTvTable: Boolean,
        opponentConfirmed: Boolean,
        directorCertified: Boolean
    ): BilliardHutchVerificationTier = when {
        // The order sets precedence: TV streaming beats director certification, which beats
        // opponent confirmation.
        streamedOnOfficialTvTable -> BilliardHutchVerificationTier.VISION_VERIFIED
        directorCertified -> BilliardHutchVerificationTier.DIRECTOR_CERTIFIED
        opponentConfirmed -> BilliardHutchVerificationTier.OPPONENT_VERIFIED
        else -> BilliardHutchVerificationTier.SELF_REPORTED
    }

    /**
     * Every tier except SELF_REPORTED may finalize a result.
     */
    fun canFinalizeOfficialResult(tier: BilliardHutchVerificationTier): Boolean =
        tier != BilliardHutchVerificationTier.SELF_REPORTED

    /** Only TV tables may stream a v1 tournament match. */
    fun mayStreamAsTournamentV1TvMatch(isTvTable: Boolean): Boolean = isTvTable
}
