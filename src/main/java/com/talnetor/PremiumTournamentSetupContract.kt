/*
 * Checks a premium tournament setup and derives money figures from it. missingRequired lists unset
 * or too-short fields in a fixed order. validate reports the first missing one, then checks
 * ranges, sponsors and the payout table for the chosen payout mode, and returns a message or null
 * when the setup is valid. moneySummary treats nulls and negatives as zero, and fixed-payout
 * validation compares against its projected pool. readinessLabel only counts missing items, so a
 * ready setup can still fail validate.
 */
package com.talnetor

internal object PremiumTournamentSetupContract {

    /**
     * Text fields are measured after trimming, so padding with spaces never satisfies a minimum,
     * and country needs exactly two characters; labels come out in field order.
     */
    fun missingRequired(setup: PremiumTournamentSetup): List<String> =
        buildList {
            if (setup.tournamentName.trim().length < 3) add("TOURNAMENT NAME")
            if (setup.venue.trim().length < 2) add("VENUE")
            if (setup.city.trim().length < 2) add("CITY")
            if (setup.countryCode.trim().length != 2) add("COUNTRY")
            if (setup.disciplineCode.isNullOrBlank()) add("GAME")
            if (setup.format == null) add("FORMAT")
            if (setup.bracketPlacementMode == null) add("DRAW / SEEDING")
            if (setup.maxEntrants == null) add("MAX ENTRANTS")
            if (setup.tableCount == null) add("TABLES")
            if (setup.raceTo == null) add("RACE")
            if (setup.entryFeeCents == null) add("ENTRY FEE")
            if (setup.greensFeeCents == null) add("GREENS FEE")
            if (setup.tournamentFeeCents == null) add("TOURNAMENT FEE")
            if (setup.addedMoneyCents == null) add("ADDED MONEY")
            if (setup.paidPlaces == null) add("PAID PLACES")
            if (setup.payoutMode == null) add("PAYOUT MODE")
        }

    fun validate(setup: PremiumTournamentSetup): String? {
        val missing = missingRequired(setup)
        // Only the first missing label is reported, e.g. with venue and race both unset the result
        // is SET VENUE.
        if (missing.isNotEmpty()) return "SET ${missing.first()}"

        // missingRequired has already rejected these nulls, so each elvis return here only unwraps
        // a field into a non-null local.
        val discipline = setup.disciplineCode ?: return "SET GAME"
        val entrants = setup.maxEntrants ?: return "SET MAX ENTRANTS"
        val tables = setup.tableCount ?: return "SET TABLES"
        val race = setup.raceTo ?: return "SET RACE"
        val entryFee = setup.entryFeeCents ?: return "SET ENTRY FEE"
        val greensFee = setup.greensFeeCents ?: return "SET GREENS FEE"
        val tournamentFee = setup.tournamentFeeCents ?: return "SET TOURNAMENT FEE"
        val addedMoney = setup.addedMoneyCents ?: return "SET ADDED MONEY"
        val paidPlaces = setup.paidPlaces ?: return "SET PAID PLACES"
        val payoutMode = setup.payoutMode ?: return "SET PAYOUT MODE"

        if (CloudTournamentContract.canonicalDisciplineCode(discipline) == null) {
            return "CHOOSE A VALID CUE-SPORT GAME"
        }
        if (entrants !in 2..CloudTournamentContract.MAX_ENTRANTS) return "ENTRANTS MUST BE BETWEEN 2 AND 4096"
        if (tables !in 1..CloudTournamentContract.MAX_TABLES) return "TABLES MUST BE BETWEEN 1 AND 128"
        if (race !in 1..CloudTournamentContract.MAX_RACE_TO) return "RACE MUST BE BETWEEN 1 AND 100"
        if (entryFee < 0 || greensFee < 0 || tournamentFee < 0 || addedMoney < 0) {
            return "MONEY VALUES CANNOT BE NEGATIVE"
        }
        // The upper bound is the entrant cap, so 16 entrants allow 1 to 16 paid places.
        if (paidPlaces !in 1..entrants) {
            return "PAID PLACES MUST BE BETWEEN 1 AND $entrants"
        }
        // Sponsors are checked in list order, and the first bad one ends validation.
        setup.sponsors.forEach { sponsor ->
            if (sponsor.name.trim().length < 2) return "SPONSOR NAME IS REQUIRED"
            if (sponsor.contributionCents < 0) return "SPONSOR CONTRIBUTION CANNOT BE NEGATIVE"
        }
        return when (payoutMode) {
            PremiumTournamentPayoutMode.PERCENTAGE -> validatePercentagePayouts(setup, paidPlaces)
            PremiumTournamentPayoutMode.FIXED_AMOUNT -> validateFixedPayouts(setup, paidPlaces)
        }
    }

    /**
     * With 32 entrants, entry 2000, greens 500, tournament 0, added 10000 and sponsors 5000, the
     * per-entrant total is 2500 and the projected pool is 64000 + 10000 + 5000 = 79000; greens and
     * tournament fees stay out of the pool.
     */
    fun moneySummary(setup: PremiumTournamentSetup): PremiumTournamentMoneySummary {
        val entrants = setup.maxEntrants?.coerceAtLeast(0) ?: 0
        val entry = setup.entryFeeCents?.coerceAtLeast(0L) ?: 0L
        val greens = setup.greensFeeCents?.coerceAtLeast(0L) ?: 0L
        val tournament = setup.tournamentFeeCents?.coerceAtLeast(0L) ?: 0L
        val added = setup.addedMoneyCents?.coerceAtLeast(0L) ?: 0L
        val sponsor = setup.sponsors.sumOf { it.contributionCents.coerceAtLeast(0L) }
        // Values are positional, so their order must match the summary's constructor parameters.
        return PremiumTournamentMoneySummary(
            entry + greens + tournament,
            entry * entrants,
            greens * entrants,
            tournament * entrants,
            sponsor,
            added,
            entry * entrants + added + sponsor,
        )
    }

    /**
     * Counts only missing items, e.g. two unset fields give 2 SETUP ITEMS REMAIN.
     */
    fun readinessLabel(setup: PremiumTournamentSetup): String {
        val missing = missingRequired(setup).size
        return if (missing == 0) "READY FOR REVIEW" else "$missing SETUP ITEMS REMAIN"
    }

    /**
     * Needs one entry per paid place, each 0 to 100 and summing to 100; [0, 60, 40] passes the sum
     * but fails the first-place rule.
     */
    private fun validatePercentagePayouts(setup: PremiumTournamentSetup, paidPlaces: Int): String? {
        if (setup.payoutPercentages.size != paidPlaces) {
            return "SET $paidPlaces PAYOUT PERCENTAGES"
        }
        if (setup.payoutPercentages.any { it !in 0..100 }) {
            return "EACH PAYOUT PERCENTAGE MUST BE 0-100"
        }
        if (setup.payoutPercentages.sum() != 100) {
            return "PAYOUT PERCENTAGES MUST TOTAL 100%"
        }
        if ((setup.payoutPercentages.firstOrNull() ?: 0) <= 0) {
            return "1ST PLACE MUST RECEIVE A PAYOUT"
        }
        return null
    }

    /**
     * Amounts may total less than the projected pool but not more, and a zero first place is
     * rejected even if later places are paid.
     */
    private fun validateFixedPayouts(setup: PremiumTournamentSetup, paidPlaces: Int): String? {
        if (setup.payoutFixedAmountsCents.size != paidPlaces) {
            return "SET $paidPlaces FIXED PAYOUTS"
        }
        if (setup.payoutFixedAmountsCents.any { it < 0L }) {
            return "FIXED PAYOUTS CANNOT BE NEGATIVE"
        }
        val projected = moneySummary(setup).projectedPrizePoolCents
        if (setup.payoutFixedAmountsCents.sum() > projected) {
            return "FIXED PAYOUTS EXCEED PROJECTED PRIZE POOL"
        }
        if ((setup.payoutFixedAmountsCents.firstOrNull() ?: 0L) <= 0L) {
            return "1ST PLACE MUST RECEIVE A PAYOUT"
        }
        return null
    }
}
