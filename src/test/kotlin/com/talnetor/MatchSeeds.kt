/*
 * Seed helpers for match and league tests. signUpPlayer drives the account repository and returns
 * the session it reports. seedTournamentMatch writes an assignment through the match repository as
 * the signed-in user. seedLeagueWithVenue writes league documents straight to Firestore.
 * seedTournamentMatch needs a player id that signUpPlayer has already produced.
 */
package com.talnetor

import com.google.firebase.firestore.FirebaseFirestore

/** Signs [email] up through the app's repository and saves a complete profile; returns the session. */
fun signUpPlayer(
    email: String,
    name: String,
    city: String = "Austin",
    regionCode: String = "TX",
    password: String = "cue4break"
): CloudAccountSession {
    val repository = BilliardHutchCloudRepository()
    var session: CloudAccountSession? = null
    // Only a signed-in state with a complete profile is kept, so the state seen after account
    // creation, before saveMyPlayerProfile, never becomes the result.
    val stop = repository.observeAccount { state ->
        (state as? CloudAccountState.SignedIn)?.session?.takeIf { it.profileComplete }?.let { session = it }
    }
    repository.createAccount(email, password) {}
    repository.saveMyPlayerProfile(CloudPlayerProfileInput(name, city, regionCode, "US")) {}
    // Observation stops before returning. Because the create and save callbacks are ignored, a
    // failure shows up here as session!! throwing when no complete-profile state arrived.
    stop()
    return session!!
}

/** Writes a tournament match for [playerId] through CloudMyMatchRepository (the signed-in user is the actor). */
fun seedTournamentMatch(
    playerId: String,
    matchId: String = "M1",
    status: CloudMatchAssignmentStatus = CloudMatchAssignmentStatus.READY,
    scheduledAtMillis: Long? = null,
    venueId: String = "",
    tableId: String = "",
): CloudMatchAssignmentInput {
    // The id must come from safeAssignmentId for the same source and match. Otherwise the
    // repository refuses it with ASSIGNMENT ID DOES NOT MATCH SOURCE AND MATCH.
    val input = CloudMatchAssignmentInput(
        assignmentId = CloudMyMatchContract.safeAssignmentId("T1", matchId),
        source = CloudMatchAssignmentSource.TOURNAMENT,
        sourceId = "T1",
        matchId = matchId,
        playerOneId = playerId,
        playerTwoId = "BHL-US-OPPONENT",
        playerOneName = "Ana Lopez",
        playerTwoName = "Ben Opp",
        game = "8-BALL",
        raceTo = 5,
        tableName = "Table 7",
        venue = "Corner Hall",
        roundLabel = "ROUND 2",
        scheduledAtMillis = scheduledAtMillis,
        status = status,
        venueId = venueId,
        tableId = tableId,
    )
    // Starts non-null so that a callback that never runs fails the check instead of passing as
    // success.
    var error: String? = "pending"
    CloudMyMatchRepository().upsertTournamentAssignment(input) { error = it }
    check(error == null) { "seed failed: $error" }
    return input
}

/** A league with [directorUid] as director and one venue "Corner Hall" (id V1). */
fun seedLeagueWithVenue(directorUid: String): CloudLeagueSummary {
    val leagues = FirebaseFirestore.getInstance().collection("leagues")
    // Uses the fixed ids L1 and V1. The document stores only leagueId, name and directorUids; the
    // other fields of the returned summary exist only in that object.
    leagues.document("L1").set(mapOf("leagueId" to "L1", "name" to "Tuesday 8-Ball", "directorUids" to listOf(directorUid)))
    leagues.document("L1").collection("venues").document("V1")
        .set(mapOf("venueId" to "V1", "displayName" to "Corner Hall", "city" to "Austin", "tableCount" to 4))
    return CloudLeagueSummary(
        leagueId = "L1", name = "Tuesday 8-Ball", countryCode = "US", regionCode = "TX", city = "Austin",
        timeZoneId = "America/Chicago", disciplineCode = "8B", participantType = CloudLeagueParticipantType.values().first(),
        competitionDivision = WorldCompetitionDivision.values().first(), juniorPolicyId = null, defaultRaceTo = 5,
        status = CloudLeagueStatus.values().first(), ownerUid = directorUid, directorUids = listOf(directorUid),
    )
}
