package com.talnetor

import androidx.compose.runtime.MutableState
import java.util.Locale

fun CloudTournamentOperationalMatchControlScreenOpenTournament(
    selectedTournamentIdDelegate: MutableState<String?>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    messageDelegate: MutableState<String>,
    tournament: CloudDirectedTournament
) {
    // Selecting a tournament also drops any pending match capsule seed, so a seed from the
    // previously open tournament is not carried into this one.
    selectedTournamentIdDelegate.setSelectedTournamentId(tournament.tournamentId)
    pendingMatchCapsuleSeedDelegate.setPendingMatchCapsuleSeed(null)
    // Locale.ROOT keeps the uppercased name the same on every device, so a locale such as Turkish
    // cannot change how letters like "i" are uppercased.
    messageDelegate.setMessage("OPENING ${tournament.name.uppercase(Locale.ROOT)}…")
}

fun CloudTournamentOperationalMatchControlScreenGoLive(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        status = CloudTournamentMatchStatus.LIVE,
        message = "${match.matchId} IS LIVE"
    )
}

fun CloudTournamentOperationalMatchControlScreenIncrementPlayerOne(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // Only the increment receives raceTo. The decrement takes no race limit.
    val nextScore = CloudTournamentScorekeeper.increment(match.playerOneScore, match.raceTo)
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerOneScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerOneName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenDecrementPlayerOne(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // This mirrors the increment handler but passes no raceTo, and it uses the same status rule.
    val nextScore = CloudTournamentScorekeeper.decrement(match.playerOneScore)
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerOneScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerOneName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenIncrementPlayerTwo(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    val nextScore = CloudTournamentScorekeeper.increment(match.playerTwoScore, match.raceTo)
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerTwoScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerTwoName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenDecrementPlayerTwo(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    val nextScore = CloudTournamentScorekeeper.decrement(match.playerTwoScore)
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerTwoScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerTwoName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenTogglePause(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // Any status other than PAUSED maps to PAUSED. Toggling a match that is not LIVE therefore
    // also pauses it, and only PAUSED resumes to LIVE.
    val nextStatus = if (match.status == CloudTournamentMatchStatus.PAUSED) {
        CloudTournamentMatchStatus.LIVE
    } else {
        CloudTournamentMatchStatus.PAUSED
    }
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        status = nextStatus,
        message = if (nextStatus == CloudTournamentMatchStatus.PAUSED) {
            "${match.matchId} PAUSED"
        } else {
            "${match.matchId} RESUMED"
        }
    )
}

fun CloudTournamentOperationalMatchControlScreenFinalize(
    messageDelegate: MutableState<String>,
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // The check returns before saveMatch is called, so a refused finalize writes nothing. It only
    // replaces the message, leaving the writing match id and the pending seed untouched.
    if (!CloudTournamentScorekeeper.canFinalize(
            playerOneScore = match.playerOneScore,
            playerTwoScore = match.playerTwoScore,
            raceTo = match.raceTo
        )
    ) {
        messageDelegate.setMessage("ONE PLAYER MUST REACH THE RACE BEFORE FINALIZING")
        return
    }
    // No scores are passed here, and the message quotes the match's current scores, so the final
    // result is whatever the last score change left on the match.
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        status = CloudTournamentMatchStatus.COMPLETE,
        message = "FINAL RESULT SAVED • ${match.playerOneScore}-${match.playerTwoScore}"
    )
}

fun CloudTournamentOperationalMatchControlScreenAssignTable(
    tableSchedulerRepository: CloudTournamentTableSchedulerRepository,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    match: CloudTournamentMatch,
    tableName: String
) {
    // Unlike the score handlers, table assignment goes through the table scheduler repository, not
    // the lifecycle coordinator, and never touches the pending capsule seed.
    selectedTournamentIdDelegate.assignTable(
        tableSchedulerRepository = tableSchedulerRepository,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        match = match,
        tableName = tableName
    )
}

fun CloudTournamentOperationalMatchControlScreenClose(
    selectedTournamentIdDelegate: MutableState<String?>,
    operationalStateDelegate: MutableState<CloudTournamentState>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    messageDelegate: MutableState<String>
) {
    // Closing clears the selection, pending seed and message together, so nothing from the closed
    // tournament remains on screen.
    selectedTournamentIdDelegate.setSelectedTournamentId(null)
    // The operational state is replaced with a fresh state marked not loading, instead of keeping
    // the closed tournament's data.
    operationalStateDelegate.setOperationalState(CloudTournamentState(isLoading = false))
    pendingMatchCapsuleSeedDelegate.setPendingMatchCapsuleSeed(null)
    messageDelegate.setMessage("Choose a tournament to open bounded Match Control.")
}
