/*
 * Turns a tour launch plan into a cloud tournament input and validates it in two stages, returning
 * the first error message found or null when both stages pass.
 */
package com.talnetor

object BhptTournamentBridge {
    fun validate(plan: BhptTournamentLaunchPlan): String? {
        // An event error returns at once, so the cloud input is only built and checked for an
        // event the tour contract accepts.
        BhptContract.validateEvent(plan.event)?.let { return it }
        return CloudTournamentContract.validateTournament(tournamentInput(plan))
    }

    /**
     * Text fields from the event are trimmed before copying; the numeric fields and format pass
     * through unchanged.
     */
    fun tournamentInput(plan: BhptTournamentLaunchPlan): CloudTournamentInput =
        CloudTournamentInput(
            name = plan.event.name.trim(),
            venue = plan.event.venueName.trim(),
            city = plan.event.city.trim(),
            countryCode = plan.event.countryCode.trim(),
            format = plan.format,
            maxEntrants = plan.event.fieldSize,
            tableCount = plan.tableCount,
            defaultRaceTo = plan.defaultRaceTo,
            disciplineCode = disciplineCode(plan.event.discipline),
        )

    /**
     * The when has no else branch, so adding a discipline stops compilation until it gets a code
     * here.
     */
    fun disciplineCode(discipline: HutchRatingDiscipline): String =
        when (discipline) {
            HutchRatingDiscipline.REAL_EIGHT_BALL -> "REAL8"
            HutchRatingDiscipline.EIGHT_BALL -> "8BALL"
            HutchRatingDiscipline.NINE_BALL -> "9BALL"
            HutchRatingDiscipline.TEN_BALL -> "10BALL"
            HutchRatingDiscipline.ONE_POCKET -> "1POCKET"
            HutchRatingDiscipline.STRAIGHT_POOL -> "14_1"
            HutchRatingDiscipline.BANK_POOL -> "BANKS"
        }
}
