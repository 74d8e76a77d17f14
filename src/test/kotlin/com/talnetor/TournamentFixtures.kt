/*
 * Builds tournament states for tests through the app's own repositories instead of writing
 * documents directly. Each helper captures repository results into local variables from the
 * callbacks and reads them right away, asserting inside each callback that no error came back. The
 * helpers chain in the order the lifecycle needs: sign in, open registration, register walk-ins,
 * lock and check in, publish a bracket, then go LIVE.
 */
package com.talnetor

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull

/** A signed-in tournament director with a complete player profile, made through the app's account repository. */
fun signInDirector(email: String = "td@hall.example", name: String = "Tess Director"): CloudAccountSession =
    signUpPlayer(email, name)

/** A tournament created and moved to REGISTRATION_OPEN through the app's repositories. */
fun openTournament(
    session: CloudAccountSession,
    name: String = "Spring Open",
    format: CloudTournamentFormat = CloudTournamentFormat.DOUBLE_ELIMINATION,
    maxEntrants: Int = 16,
    tables: Int = 2,
): String {
    // The callback fills this in; the id!! reads below throw if createTournament has not called
    // back before it returns.
    var id: String? = null
    CloudTournamentRepository().createTournament(
        session,
        CloudTournamentInput(name, "Corner Hall", "Austin", "US", format, maxEntrants, tables, 3)
    ) { created, error -> assertNull(error); id = created }
    // advance takes both the expected current status and the target, so this step assumes creation
    // leaves the tournament in DRAFT.
    CloudTournamentLifecycleRepository().advance(id!!, CloudTournamentStatus.DRAFT, CloudTournamentStatus.REGISTRATION_OPEN) { assertNull(it) }
    return id!!
}

/** Walk-in players registered by the director with seeds 1..n; returns their permanent ids. */
fun registerWalkIns(tournamentId: String, names: List<String>): List<String> =
    names.mapIndexed { index, name ->
        var receipt: TournamentOperatorPlayerReceipt? = null
        // The seed is index + 1, so the first name gets seed 1; the last argument is the
        // zero-based index itself.
        CloudTournamentOperatorRegistrationRepository().registerPlayerForFirstEvent(
            tournamentId, TournamentOperatorPlayerInput(name, "Austin", "TX", "US"), index + 1, index
        ) { result, error -> assertNull(error); receipt = result }
        assertNotNull(receipt)
        receipt!!.playerId
    }

/** The tournament as the app's listener sees it now. */
fun tournamentState(tournamentId: String): CloudTournamentState {
    var state = CloudTournamentState()
    // observeTournament returns a function, which is invoked at once here; state holds whatever
    // the listener last delivered, or an empty CloudTournamentState if it delivered nothing.
    CloudTournamentRepository().observeTournament(tournamentId) { state = it }()
    return state
}

/** Locks the roster in registration order and checks everyone in. */
fun lockAndCheckIn(tournamentId: String) {
    CloudTournamentLifecycleRepository().lockRosterWithPlacement(
        tournamentId, tournamentState(tournamentId).entrants, TournamentBracketPlacementMode.REGISTRATION_ORDER
    ) { assertNull(it) }
    // State is read again after the lock instead of reusing the list passed in, so check-in works
    // on the entrants as the lock stored them.
    tournamentState(tournamentId).entrants.forEach { entrant ->
        CloudTournamentCheckInRepository().checkIn(tournamentId, entrant.entrantId) { assertNull(it) }
    }
}

/** A LIVE tournament: walk-ins registered, locked, checked in and the bracket published. */
fun liveTournament(
    names: List<String>,
    format: CloudTournamentFormat = CloudTournamentFormat.SINGLE_ELIMINATION,
    tables: Int = 2,
): String {
    val tournamentId = openTournament(signInDirector(), format = format, tables = tables)
    registerWalkIns(tournamentId, names)
    lockAndCheckIn(tournamentId)
    val state = tournamentState(tournamentId)
    val summary = state.tournament!!
    // Single elimination has its own publisher, and every other format goes through the
    // power-of-two double-elimination publisher; both take race length and table count from the
    // stored summary.
    if (format == CloudTournamentFormat.SINGLE_ELIMINATION) {
        CloudSingleEliminationBracketPublishRepository().publish(tournamentId, state.entrants, summary.defaultRaceTo, summary.tableCount) { _, error -> assertNull(error) }
    } else {
        CloudTournamentBracketPublishRepository().publishPowerOfTwoDoubleElimination(tournamentId, state.entrants, summary.defaultRaceTo, summary.tableCount) { _, error -> assertNull(error) }
    }
    // This moves the tournament from CHECK_IN, the status a roster lock leaves it in, to LIVE.
    CloudTournamentLifecycleRepository().advance(tournamentId, CloudTournamentStatus.CHECK_IN, CloudTournamentStatus.LIVE) { assertNull(it) }
    return tournamentId
}
