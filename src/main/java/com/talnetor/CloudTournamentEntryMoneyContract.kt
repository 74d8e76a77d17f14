/*
 * Validates fee amounts in cents, then projects per-player cost and pool totals for a count of
 * paid entrants; project repeats the validation and throws on invalid input instead of returning
 * the message.
 */
package com.talnetor

object CloudTournamentEntryMoneyContract {
    const val MAX_FEE_CENTS: Long = 100_000_000L
    const val MAX_ADDED_MONEY_CENTS: Long = 10_000_000_000L

    /**
     * Returns the first failing rule, checking all signs before any cap, so a negative entry fee
     * is reported over an oversized greens fee; null means valid.
     */
    fun validate(input: CloudTournamentEntryMoneyInput): String? = when {
        input.entryFeeCents < 0L -> "ENTRY FEE CANNOT BE NEGATIVE"
        input.greensFeeCents < 0L -> "GREENS FEE CANNOT BE NEGATIVE"
        input.tournamentFeeCents < 0L -> "TOURNAMENT FEE CANNOT BE NEGATIVE"
        input.addedMoneyCents < 0L -> "ADDED MONEY CANNOT BE NEGATIVE"
        input.entryFeeCents > MAX_FEE_CENTS -> "ENTRY FEE IS TOO LARGE"
        input.greensFeeCents > MAX_FEE_CENTS -> "GREENS FEE IS TOO LARGE"
        input.tournamentFeeCents > MAX_FEE_CENTS -> "TOURNAMENT FEE IS TOO LARGE"
        input.addedMoneyCents > MAX_ADDED_MONEY_CENTS -> "ADDED MONEY IS TOO LARGE"
        else -> null
    }

    fun project(
        input: CloudTournamentEntryMoneyInput,
        paidEntrants: Int,
    ): CloudTournamentEntryMoneyProjection {
        require(validate(input) == null) { validate(input) ?: "INVALID TOURNAMENT MONEY" }
        require(paidEntrants >= 0) { "PAID ENTRANTS CANNOT BE NEGATIVE" }
        val perPlayer = input.entryFeeCents + input.greensFeeCents + input.tournamentFeeCents
        val entry = input.entryFeeCents * paidEntrants
        val greens = input.greensFeeCents * paidEntrants
        val fees = input.tournamentFeeCents * paidEntrants
        val collected = perPlayer * paidEntrants
        // Prize pool is entry fees plus added money; greens and tournament fees are collected but
        // kept out. Example: fees 1000, 500, 200, added 5000 and 10 paid give pool 15000,
        // collected 17000.
        return CloudTournamentEntryMoneyProjection(
            paidEntrants = paidEntrants,
            playerTotalCents = perPlayer,
            entryPoolCents = entry,
            greensTotalCents = greens,
            tournamentFeeTotalCents = fees,
            addedMoneyCents = input.addedMoneyCents,
            prizePoolCents = entry + input.addedMoneyCents,
            totalCollectedCents = collected,
        )
    }
}
