/*
 * Builds a prize-pool breakdown from a tournament summary and a paid entrant count, then reports
 * on it. fromFees sends the fee fields through CloudTournamentEntryMoneyContract validation and
 * projection, then adds non-negative sponsor money to get the total. summaryLine and
 * differenceCents only read the resulting breakdown, so a breakdown from fromFees must come first.
 */
package com.talnetor

object TournamentPrizePoolContract {

    fun fromFees(
        tournament: CloudTournamentSummary,
        paidEntrants: Int
    ): TournamentPrizePoolBreakdown {
        // Negative counts become zero, so the projection never sees a negative field size.
        val safePaid = paidEntrants.coerceAtLeast(0)

        val input = CloudTournamentEntryMoneyInput(
            tournament.entryFeeCents,
            tournament.greensFeeCents,
            tournament.tournamentFeeCents,
            tournament.addedMoneyCents
        )

        // Invalid money input contributes nothing to the pool.
        val money = if (CloudTournamentEntryMoneyContract.validate(input) == null) {
            CloudTournamentEntryMoneyContract.project(input, safePaid)
        } else {
            null
        }

        val entryPool = money?.entryPoolCents ?: 0L
        val addedMoney = money?.addedMoneyCents ?: 0L

        // Sponsor money is added outside the entry-money validation, so it still counts when the
        // fee input is rejected; negative values become zero.
        val sponsor = tournament.sponsorAddedMoneyCents.coerceAtLeast(0L)
        // For example, an entry pool of 20000, added money of 5000 and sponsor money of 2500 give
        // 27500 cents.
        val prizePool = entryPool + addedMoney + sponsor

        return TournamentPrizePoolBreakdown(
            paidEntrants = safePaid,
            entryFeeCents = tournament.entryFeeCents.coerceAtLeast(0L),
            entryPoolCents = entryPool,
            addedMoneyCents = addedMoney,
            sponsorAddedMoneyCents = sponsor,
            prizePoolCents = prizePool
        )
    }

    fun differenceCents(
        enteredPoolCents: Long,
        breakdown: TournamentPrizePoolBreakdown
    ): Long {
        // A positive result means the entered pool exceeds the computed one and a negative result
        // means it falls short; 30000 entered against 27500 gives 2500.
        return enteredPoolCents - breakdown.prizePoolCents
    }

    /**
     * Human-readable formula of the prize pool.
     */
    fun summaryLine(breakdown: TournamentPrizePoolBreakdown): String {
        val parts = mutableListOf<String>()

        // The entry term is always shown, even when the count or fee is zero, while the added and
        // sponsor terms appear only when positive.
        parts += "${breakdown.paidEntrants} PAID × ${CloudTournamentPayoutContract.dollars(breakdown.entryFeeCents)} ENTRY"

        if (breakdown.addedMoneyCents > 0L) {
            parts += "${CloudTournamentPayoutContract.dollars(breakdown.addedMoneyCents)} ADDED"
        }

        if (breakdown.sponsorAddedMoneyCents > 0L) {
            parts += "${CloudTournamentPayoutContract.dollars(breakdown.sponsorAddedMoneyCents)} SPONSOR"
        }

        return parts.joinToString(" + ") +
            " = " +
            CloudTournamentPayoutContract.dollars(breakdown.prizePoolCents)
    }

    /**
     * Converts cents to whole-dollar text for money fields; blank when not positive.
     */
    fun dollarsField(cents: Long): String {
        if (cents <= 0L) return ""
        // Integer division drops leftover cents, so 1999 becomes "19".
        return (cents / 100L).toString()
    }
}
