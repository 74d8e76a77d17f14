/*
 * Holds payout limits, a default four-place split, validation, and the division of a prize pool
 * into whole-cent amounts per place, plus a dollar formatter for display. calculate runs validate
 * first and throws its message as an IllegalArgumentException.
 */
package com.talnetor

object CloudTournamentPayoutContract {
    const val MAX_PAID_PLACES = 64
    /**
     * One hundred million dollars in cents; multiplied by a percentage up to 100 it still fits in
     * a Long.
     */
    const val MAX_PRIZE_POOL_CENTS = 10_000_000_000L
    const val MIN_PAID_PLACES = 1
    /** Suggested four-place payout. */
    val QUICK_PRESET_4_PLACE_PERCENTAGES = listOf(50, 25, 15, 10)
    val DEFAULT_PERCENTAGES = QUICK_PRESET_4_PLACE_PERCENTAGES

    /**
     * Returns the first failing rule's message, or null when valid; the size check runs before
     * first() so an empty list never reaches it.
     */
    fun validate(input: CloudTournamentPayoutInput): String? {
        if (input.prizePoolCents <= 0L) {
            return "PRIZE POOL MUST BE GREATER THAN $0"
        }
        if (input.prizePoolCents > MAX_PRIZE_POOL_CENTS) return "PRIZE POOL IS TOO LARGE"
        if (input.percentages.size !in MIN_PAID_PLACES..MAX_PAID_PLACES) {
            return "CHOOSE BETWEEN $MIN_PAID_PLACES AND $MAX_PAID_PLACES PAID PLACES"
        }
        if (input.percentages.any { it !in 0..100 }) {
            return "EACH PAYOUT PERCENTAGE MUST BE 0-100"
        }
        if (input.percentages.sum() != 100) {
            return "PAYOUT PERCENTAGES MUST TOTAL 100%"
        }
        if (input.percentages.first() <= 0) return "1ST PLACE MUST RECEIVE A PAYOUT"
        return null
    }

    /**
     * Calculates whole-cent shares in place order, starting with 1st place.
     *
     * The final place receives the remainder, so the full prize pool is
     * distributed.
     */
    fun calculate(input: CloudTournamentPayoutInput): List<CloudTournamentPayoutPlace> {
        validate(input)?.let { throw IllegalArgumentException(it) }
        var assignedCents = 0L
        return input.percentages.mapIndexed { index, percentage ->
            val isFinalPlace = index == input.percentages.lastIndex
            val prizeCents = if (isFinalPlace) {
                input.prizePoolCents - assignedCents
            } else {
                // Integer division rounds down: for 1001 cents at 50/25/15/10 the first three get
                // 500, 250 and 150, and the last gets 1001 − 900 = 101.
                input.prizePoolCents * percentage / 100
            }
            assignedCents += prizeCents
            CloudTournamentPayoutPlace(
                place = index + 1,
                percentage = percentage,
                amountCents = prizeCents,
            )
        }
    }

    /**
     * Negative amounts print as $0.00; 1234 gives $12.34 and 5 gives $0.05.
     */
    fun dollars(cents: Long): String {
        val safeCents = maxOf(0, cents)
        return "$${safeCents / 100}.${(safeCents % 100).toString().padStart(2, '0')}"
    }
}
