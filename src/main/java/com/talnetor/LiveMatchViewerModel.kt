/*
 * Turns a BilliardHutchLiveNowStream into a display-ready match model. It trims text, replaces
 * blank names and titles with fallbacks, and upper-cases labels with Locale.ROOT. from() picks the
 * status, builds the official and match-ID labels, and keeps a score only for official streams.
 * Race and table text go through parseRace and tableLabel. detailChips then joins the game, game
 * number and table labels for display.
 */
package com.talnetor

import java.util.Locale

data class LiveMatchViewerModel(
    val title: String,
    val playerOne: LiveViewerPlayer,
    val playerTwo: LiveViewerPlayer,
    val status: LiveViewerStatus,
    val gameLabel: String?,
    val raceTo: Int?,
    val raceLabel: String?,
    val tableLabel: String?,
    val officialSourceLabel: String?,
    val matchIdLabel: String?,
    val score: LiveViewerScore? = null,
    val gameNumber: Int? = null,
    val breaking: LiveViewerSide? = null,
    val atTable: LiveViewerSide? = null,
    val sponsorLabel: String? = null
) {
    /**
     * Chips come in the order game, game number, table, and null values are skipped, so the list
     * is empty when all three are null.
     */
    val detailChips: List<String>
        get() = buildList {
            gameLabel?.let(::add)
            gameNumber?.let { add("GAME $it") }
            tableLabel?.let(::add)
        }

    /**
     * This is true for official streams and also for streams that are only linked to a real match,
     * since both get a source label.
     */
    val isOfficialMatch: Boolean
        get() = officialSourceLabel != null

    companion object {
        fun from(stream: BilliardHutchLiveNowStream): LiveMatchViewerModel {
            val race = parseRace(stream.race)
            return LiveMatchViewerModel(
                title = stream.title.trim().ifBlank { "BilliardHutch Live Match" },
                playerOne = LiveViewerPlayer(stream.playerOne.trim().ifBlank { "Player 1" }),
                playerTwo = LiveViewerPlayer(stream.playerTwo.trim().ifBlank { "Player 2" }),
                status = when {
                    // The checks run in order: test mode beats an "ended" status, and FINAL needs
                    // the official flag plus a trimmed matchState of "final" in any case.
                    stream.testMode -> LiveViewerStatus.TEST
                    stream.status.trim().equals("ended", ignoreCase = true) -> LiveViewerStatus.ENDED
                    stream.official && stream.matchState.trim().equals("FINAL", ignoreCase = true) -> LiveViewerStatus.FINAL
                    else -> LiveViewerStatus.LIVE
                },
                gameLabel = stream.game.trim().takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT),
                raceTo = race.first,
                raceLabel = race.second,
                tableLabel = tableLabel(stream.table),
                officialSourceLabel = when {
                    // A blank official label falls back to "OFFICIAL MATCH". A stream that is
                    // linked but not official uses its source instead, so source " pool " gives
                    // "OFFICIAL POOL MATCH".
                    stream.official -> stream.officialLabel.trim().uppercase(Locale.ROOT).ifBlank { "OFFICIAL MATCH" }
                    stream.linkedToRealMatch -> "OFFICIAL ${stream.source.trim().uppercase(Locale.ROOT)} MATCH"
                    else -> null
                },
                matchIdLabel = stream.matchId.trim().takeIf { stream.linkedToRealMatch && it.isNotEmpty() }
                    ?.let { "MATCH ID • $it" },
                score = if (stream.official && stream.scoreOne != null && stream.scoreTwo != null) {
                    LiveViewerScore(stream.scoreOne, stream.scoreTwo)
                } else {
                    null
                }
            )
        }

        // Accepts "7", "race 7", "to 7" or "race to 7"; anything else is shown as-is in upper case.
        internal fun parseRace(raw: String): Pair<Int?, String?> {
            val race = raw.trim()
            // Blank input gives neither a number nor a label.
            if (race.isEmpty()) return null to null
            // The pattern is anchored and allows one to three digits after optional "race" and
            // "to" prefixes. For example, "Race to 9" gives 9, while "0" fails the positive check
            // and "1000" fails the digit limit.
            val number = Regex("^(?:race\\s*)?(?:to\\s*)?(\\d{1,3})$", RegexOption.IGNORE_CASE)
                .find(race)
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
            // A non-numeric entry such as "hill-hill" gives (null, "HILL-HILL").
            return if (number != null) number to "RACE TO $number" else null to race.uppercase(Locale.ROOT)
        }

        /**
         * This avoids a doubled prefix: "Table 3" and "3" both become "TABLE 3", and blank input
         * gives null.
         */
        internal fun tableLabel(raw: String): String? {
            val table = raw.trim()
            if (table.isEmpty()) return null
            return if (table.startsWith("table", ignoreCase = true)) {
                table.uppercase(Locale.ROOT)
            } else {
                "TABLE ${table.uppercase(Locale.ROOT)}"
            }
        }
    }
}
