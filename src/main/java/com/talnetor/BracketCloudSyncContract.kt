package com.talnetor

import java.util.Locale

object BracketCloudSyncContract {
    /**
     * Names are trimmed, and names under two characters or placeholder slots are dropped.
     * Duplicates differing only in case keep their first spelling. Seeds follow first appearance,
     * so "Ann", "ann", "Bo" give Ann seed 1 and Bo seed 2.
     */
    fun entrantSeeds(matches: List<BracketCloudMatchSnapshot>): List<CloudTournamentEntrantInput> = matches
        .flatMap { listOf(it.playerOneName, it.playerTwoName) }
        .map { it.trim() }
        .filter { it.length >= 2 && !isPlaceholder(it) }
        .distinctBy { it.lowercase(Locale.US) }
        .mapIndexed { index, playerName ->
            val id = simulatedEntrantId(playerName)!!
            // The uppercased id serves as both entrantId and playerId, and every seeded entrant
            // starts checked in.
            CloudTournamentEntrantInput(
                entrantId = id,
                displayName = playerName,
                playerId = id,
                seed = index + 1,
                checkedIn = true
            )
        }

    /**
     * An unknown status string makes valueOf throw, so status falls back to WAITING. The cloud
     * keeps a match WAITING until it has a table, so a READY match without one is sent as WAITING.
     */
    fun toCloudInput(match: BracketCloudMatchSnapshot): CloudTournamentMatchInput = CloudTournamentMatchInput(
        matchId = match.id,
        roundLabel = match.roundLabel,
        bracketSide = match.bracketSide,
        playerOneEntrantId = simulatedEntrantId(match.playerOneName),
        playerTwoEntrantId = simulatedEntrantId(match.playerTwoName),
        playerOneName = match.playerOneName,
        playerTwoName = match.playerTwoName,
        playerOneScore = match.playerOneScore,
        playerTwoScore = match.playerTwoScore,
        raceTo = match.raceTo,
        tableName = match.tableName,
        status = runCatching { CloudTournamentMatchStatus.valueOf(match.status) }
            .getOrDefault(CloudTournamentMatchStatus.WAITING)
            .takeUnless { it == CloudTournamentMatchStatus.READY && match.tableName.isBlank() }
            ?: CloudTournamentMatchStatus.WAITING
    )

    /**
     * Status is kept as the enum name, which toCloudInput parses back, except that a WAITING match
     * with both entrants is READY in the simulator.
     */
    fun fromCloud(match: CloudTournamentMatch): BracketCloudMatchSnapshot = BracketCloudMatchSnapshot(
        id = match.matchId,
        roundLabel = match.roundLabel,
        bracketSide = match.bracketSide,
        playerOneName = match.playerOneName,
        playerTwoName = match.playerTwoName,
        playerOneScore = match.playerOneScore,
        playerTwoScore = match.playerTwoScore,
        raceTo = match.raceTo,
        tableName = match.tableName,
        status = if (
            match.status == CloudTournamentMatchStatus.WAITING &&
            !match.playerOneEntrantId.isNullOrBlank() && !match.playerTwoEntrantId.isNullOrBlank()
        ) CloudTournamentMatchStatus.READY.name else match.status.name
    )

    /**
     * Any change in one of these fields yields a different string.
     */
    fun signature(match: BracketCloudMatchSnapshot): String = listOf(
        match.id,
        match.roundLabel,
        match.bracketSide,
        match.playerOneName,
        match.playerTwoName,
        match.playerOneScore.toString(),
        match.playerTwoScore.toString(),
        match.raceTo.toString(),
        match.tableName,
        match.status
    ).joinToString("|")

    // The same SIM- id entrantSeeds gives a name, or null for an empty or placeholder slot.
    private fun simulatedEntrantId(name: String): String? = name.trim()
        .takeIf { it.length >= 2 && !isPlaceholder(it) }
        ?.let { "SIM-${CloudTournamentContract.safeDocumentId(it.uppercase(Locale.US))}" }

    // Slot labels such as "Winner of ..." stand in for players that are not decided yet.
    private fun isPlaceholder(value: String): Boolean = value.startsWith("Winner", ignoreCase = true) ||
        value.startsWith("Runner-up", ignoreCase = true) ||
        value.endsWith("finalist", ignoreCase = true)
}
