/*
 * Builds scorebug state from manual entry or from a tournament match, then formats names, scores,
 * the header line and the overlay size for display. fromTournamentMatch fills blank names, a
 * missing race and the game from an earlier state. Both builders label tables through one helper
 * that adds the "TABLE" prefix.
 */
package com.talnetor

import java.util.Locale

object BilliardHutchScorebugContract {
    const val MAX_NAME_LENGTH = 18
    const val FINAL_LABEL = "FINAL"

    fun manual(
        playerOne: String,
        playerTwo: String,
        game: String,
        race: String,
        table: String
    ): BilliardHutchScorebugState? {
        // A blank player name rejects the whole entry. A race that is not a positive number
        // becomes null.
        if (playerOne.isBlank() || playerTwo.isBlank()) return null
        return BilliardHutchScorebugState(
            playerOne = playerOne.trim(),
            playerTwo = playerTwo.trim(),
            raceTo = race.trim().toIntOrNull()?.takeIf { it > 0 },
            game = game.trim(),
            detail = table.tableLabel()
        )
    }

    fun fromTournamentMatch(
        match: CloudTournamentMatch,
        fallback: BilliardHutchScorebugState?
    ): BilliardHutchScorebugState {
        // Completed matches show FINAL. Otherwise the round and table are joined and blanks are
        // skipped, e.g. "SEMIFINAL • TABLE 4".
        val detail = when (match.status) {
            CloudTournamentMatchStatus.COMPLETE -> FINAL_LABEL
            else -> listOf(match.roundLabel.trim(), match.tableName.tableLabel())
                .filter { it.isNotBlank() }
                .joinToString(" • ")
        }
        // Names from the match are used unless they are blank. The game always comes from the
        // fallback, empty if there is none, and negative scores become 0.
        return BilliardHutchScorebugState(
            playerOne = match.playerOneName.ifBlank { fallback?.playerOne.orEmpty() },
            playerTwo = match.playerTwoName.ifBlank { fallback?.playerTwo.orEmpty() },
            playerOneScore = match.playerOneScore.coerceAtLeast(0),
            playerTwoScore = match.playerTwoScore.coerceAtLeast(0),
            raceTo = match.raceTo?.takeIf { it > 0 } ?: fallback?.raceTo,
            game = fallback?.game.orEmpty(),
            detail = detail
        )
    }

    fun displayName(name: String): String {
        val clean = name.trim().uppercase(Locale.ROOT)
        if (clean.length <= MAX_NAME_LENGTH) return clean
        // Long names keep 17 characters plus an ellipsis, so the result stays within 18.
        return clean.take(MAX_NAME_LENGTH - 1).trimEnd() + "…"
    }

    /**
     * A null score shows as an empty string.
     */
    fun scoreText(score: Int?): String = score?.toString().orEmpty()

    // Game, race and detail are joined into a single header line.
    fun headerText(state: BilliardHutchScorebugState): String {
        // Example: game "8-ball", race 7 and detail "Table 3" give "8-BALL • RACE TO 7 • TABLE 3".
        val game = state.game.trim().uppercase(Locale.ROOT)
        val raceTo = state.raceTo?.let { "RACE TO $it" }.orEmpty()
        val detail = state.detail.trim().uppercase(Locale.ROOT)
        return listOf(game, raceTo, detail)
            .filter { it.isNotBlank() }
            .joinToString(" • ")
    }

    fun overlayScalePercent(
        bitmapWidth: Int,
        bitmapHeight: Int,
        frameWidth: Int,
        frameHeight: Int,
        widthPercent: Float
    ): Pair<Float, Float> {
        // Any non-positive dimension gives a zero size.
        if (bitmapWidth <= 0 || bitmapHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            return 0f to 0f
        }
        // Preserve image aspect ratio.
        val heightPercent = (bitmapHeight.toFloat() / bitmapWidth) * widthPercent * (frameWidth.toFloat() / frameHeight)
        return widthPercent to heightPercent
    }

    private fun String.tableLabel(): String {
        val clean = trim()
        if (clean.isBlank()) return ""
        // "5" becomes "TABLE 5", while "table 5" stays unchanged.
        return if (clean.startsWith("TABLE", ignoreCase = true)) clean else "TABLE $clean"
    }
}
