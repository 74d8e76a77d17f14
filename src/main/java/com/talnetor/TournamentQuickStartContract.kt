/*
 * Lists the formats a director can launch from quick start, with their labels and launch mode, and
 * turns a chosen setup into a one-line summary. The list order drives both lookup and cycling:
 * option finds a format's entry, and next steps to the following entry, wrapping around at the
 * end. summary combines the canonical discipline name with the option's label. Only double
 * elimination is marked for automatic bracket generation; the other four are director-managed.
 */
package com.talnetor

/**
 * Every launchable tournament format is director-manageable through BilliardHutch IDs.
 * Double elimination additionally offers automatic bracket generation.
 */
object TournamentQuickStartContract {

    /**
     * Order matters, because next cycles through this list in sequence.
     */
    val formatOptions: List<TournamentQuickStartFormatOption> = listOf(
        TournamentQuickStartFormatOption(
            format = CloudTournamentFormat.DOUBLE_ELIMINATION,
            label = "Double Elimination",
            shortLabel = "DOUBLE ELIM",
            description = "Two losses eliminate a player. Proven automatic BilliardHutch bracket engine.",
            launchMode = TournamentQuickStartLaunchMode.AUTOMATIC_BRACKET
        ),
        TournamentQuickStartFormatOption(
            format = CloudTournamentFormat.SINGLE_ELIMINATION,
            label = "Single Elimination",
            shortLabel = "SINGLE ELIM",
            description = "One loss eliminates a player. Tournament can be created and directed with BHL IDs.",
            launchMode = TournamentQuickStartLaunchMode.DIRECTOR_MANAGED
        ),
        TournamentQuickStartFormatOption(
            format = CloudTournamentFormat.ROUND_ROBIN,
            label = "Round Robin",
            shortLabel = "ROUND ROBIN",
            description = "Players rotate through the field. Tournament can be created and directed with BHL IDs.",
            launchMode = TournamentQuickStartLaunchMode.DIRECTOR_MANAGED
        ),
        TournamentQuickStartFormatOption(
            format = CloudTournamentFormat.SWISS,
            label = "Swiss",
            shortLabel = "SWISS",
            description = "Round-by-round pairings without immediate elimination. Tournament can be created and directed with BHL IDs.",
            launchMode = TournamentQuickStartLaunchMode.DIRECTOR_MANAGED
        ),
        TournamentQuickStartFormatOption(
            format = CloudTournamentFormat.CUSTOM,
            label = "Custom / House Format",
            shortLabel = "CUSTOM",
            description = "Use BilliardHutch IDs, tables, scoring and results for house rules, chip events, buy-backs or other director-defined formats.",
            launchMode = TournamentQuickStartLaunchMode.DIRECTOR_MANAGED
        )
    )

    /**
     * Throws NoSuchElementException if the format has no entry here, and summary inherits that
     * behaviour.
     */
    fun option(format: CloudTournamentFormat): TournamentQuickStartFormatOption =
        formatOptions.first { it.format == format }

    fun next(format: CloudTournamentFormat): CloudTournamentFormat {
        // A format that is not in the list is treated as index 0, so next returns
        // SINGLE_ELIMINATION for it.
        val currentIndex = formatOptions.indexOfFirst { it.format == format }
            .takeIf { it >= 0 } ?: 0

        // The modulo wraps the last entry back to the first: from CUSTOM at index 4, (4 + 1) % 5 =
        // 0 gives DOUBLE_ELIMINATION.
        return formatOptions[(currentIndex + 1) % formatOptions.size].format
    }

    fun summary(
        disciplineCode: String,
        format: CloudTournamentFormat,
        entrants: Int,
        tables: Int,
        raceTo: Int
    ): String {
        val discipline = CloudTournamentContract.canonicalDisciplineName(disciplineCode)
        val selectedFormat = option(format).label

        // Counts are inserted as given, with no range checks or pluralisation, so a value of 1
        // still reads "1 tables".
        return "$discipline • $selectedFormat • up to $entrants players • $tables tables • race to $raceTo"
    }
}
