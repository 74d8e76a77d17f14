/*
 * Helpers that build league state for tests by going through the app's own repositories and
 * reading the results back from Firestore. Each helper stores callback results in local variables
 * and asserts or dereferences them right after the call, and reads Task.result without waiting, so
 * it relies on these calls having finished by the time they return. seedLeague creates the league,
 * then the season, the division, an optional venue and the status transitions, in that order.
 * seedApprovedPlayers switches the signed-in user several times and ends signed in as the
 * director. seedScheduledFixture expects a SeededLeague whose season window contains its fixed
 * scheduling time.
 */
package com.talnetor

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertNull

/**
 * Used both to create league players and to sign them back in through signInAgain, so accounts
 * made here can only be re-entered with this same value.
 */
const val LEAGUE_TEST_PASSWORD = "CueBall2027"

/** Creates and signs in an account with a complete player profile through the app's repository; returns its uid. */
fun signInLeaguePlayer(email: String, displayName: String, regionCode: String = "OH", city: String = "Cincinnati"): String =
    signUpPlayer(email, displayName, city, regionCode, LEAGUE_TEST_PASSWORD).uid

/**
 * Signs out first so that the following sign-in switches the current user. The returned task is
 * not awaited, so later reads rely on it having completed.
 */
fun signInAgain(email: String) {
    FirebaseAuth.getInstance().signOut()
    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, LEAGUE_TEST_PASSWORD)
}

/** The permanent BHL id the profile save gave the signed-in player. */
fun currentPlayerId(): String =
    FirebaseFirestore.getInstance().collection("players").document(FirebaseAuth.getInstance().currentUser!!.uid)
        .get().result!!.getString("playerId")!!

/** Creates a bare cloud league (no season, division or venue) as the signed-in user; returns its id. */
fun createLeagueAsDirector(name: String = "Queen City League"): String {
    // The callback writes both values. error is asserted null before id is dereferenced, so a
    // failure shows the repository's message rather than a null pointer.
    var id: String? = null
    var error: String? = null
    CloudLeagueRepository().createLeague(
        CloudLeagueInput(name, "US", "OH", "Cincinnati", "America/New_York", "REAL8", CloudLeagueParticipantType.PLAYER)
    ) { leagueId, e -> id = leagueId; error = e }
    assertNull(error)
    return id!!
}

/** A league set up through the app's repositories as the signed-in director. */
class SeededLeague(val leagueId: String, val seasonId: String, val divisionId: String)

fun seedLeague(
    name: String = "Queen City League",
    participantType: CloudLeagueParticipantType = CloudLeagueParticipantType.PLAYER,
    status: List<CloudLeagueStatus> = listOf(CloudLeagueStatus.REGISTRATION_OPEN),
    withVenue: Boolean = true
): SeededLeague {
    /**
     * One repository instance creates the league, season, division and venue. error is reused
     * across the steps and asserted after each one, so a failing step stops the seed at that
     * point.
     */
    val repository = CloudLeagueRepository()
    var leagueId: String? = null
    var seasonId: String? = null
    var divisionId: String? = null
    var error: String? = null
    repository.createLeague(
        CloudLeagueInput(name, "US", "OH", "Cincinnati", "America/New_York", "REAL8", participantType)
    ) { id, e -> leagueId = id; error = e }
    assertNull(error)
    /**
     * The season window runs from 1_800_000_000_000 to 1_810_000_000_000 ms. seedScheduledFixture
     * schedules at 1_805_000_000_000, which falls inside it.
     */
    repository.createSeason(leagueId!!, CloudLeagueSeasonInput("Spring 2027", 1_800_000_000_000, 1_810_000_000_000)) { id, e -> seasonId = id; error = e }
    assertNull(error)
    repository.createDivision(leagueId!!, CloudLeagueDivisionInput("Tuesday 8-Ball", "OH", "Cincinnati")) { id, e -> divisionId = id; error = e }
    assertNull(error)
    if (withVenue) {
        repository.upsertVenue(leagueId!!, CloudLeagueVenueInput("BANKSHOT", "Bankshot Billiards", "Cincinnati", "OH", "US", 8)) { error = it }
        assertNull(error)
    }
    /**
     * Transitions apply one after another in list order, so each target must be reachable from the
     * status the previous one left. An empty list leaves the league in whatever status
     * createLeague gave it.
     */
    status.forEach { target ->
        CloudLeagueStatusRepository().transition(leagueId!!, target) { error = it }
        assertNull(error)
    }
    return SeededLeague(leagueId!!, seasonId!!, divisionId!!)
}

/**
 * Each named player signs up, asks to join the division, and the director approves: the roster
 * is built the way the app builds it. Ends signed in as the director; returns the player ids.
 */
fun seedApprovedPlayers(
    league: SeededLeague,
    directorEmail: String,
    names: List<String>,
    teamIds: List<String>? = null
): List<String> {
    // The email joins the index with the first six characters of the league id, so players differ
    // within one call and across leagues in the same test. When teamIds is given it needs an entry
    // for every name, or get(index) throws.
    val ids = names.mapIndexed { index, name ->
        signInLeaguePlayer("player$index-${league.leagueId.take(6)}@example.com", name)
        // A team's captain asks for the team; a player asks for themself.
        val playerId = teamIds?.get(index) ?: currentPlayerId()
        var error: String? = null
        CompetitionJoinRepository().submit(
            CompetitionJoinTargetType.LEAGUE, league.leagueId,
            if (teamIds == null) CompetitionJoinParticipantType.PLAYER else CompetitionJoinParticipantType.TEAM,
            playerId, name, league.divisionId
        ) { _, e -> error = e }
        assertNull(error)
        playerId
    }
    signInAgain(directorEmail)
    var requests: List<CloudCompetitionJoinRequest> = emptyList()
    // The listener is used only for one snapshot: it stores the latest requests and is removed at
    // once, so requests holds whatever was delivered before removal.
    LeagueJoinRequestDirectorRepository().observeLeague(league.leagueId) { requests = it.requests }?.remove()
    // Every pending request in the league is approved, not only the ones submitted above.
    requests.forEach { request ->
        var error: String? = null
        CompetitionJoinRepository().decide(request, true) { error = it }
        assertNull(error)
    }
    return ids
}

/** LEAGUE → league portal → OPEN LEAGUE CENTER → the director's league card → OPEN OPERATIONS. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openLeagueOperations() {
    setAppContent { CloudLeaguePortalScreen() }
    onNodeWithText("OPEN LEAGUE CENTER").performClick()
    settle()
    onNodeWithText("OPEN OPERATIONS").performClick()
    settle()
}

/** Saves week 1 of the double round-robin as drafts and schedules its first fixture at BANKSHOT on the tables; returns the fixture id. */
fun seedScheduledFixture(league: SeededLeague, participants: List<Pair<String, String>>, tables: List<String>?): String {
    // first() takes week 1 and throws if the generator returns no weeks.
    val week = CloudLeagueFixtureContract.generateDoubleRoundRobin(
        participants.map { (id, name) -> CloudLeagueFixtureParticipant(id, name) }
    ).first()
    var error: String? = null
    CloudLeagueSchedulePublishRepository().publishDraftWeek(league.leagueId, league.seasonId, league.divisionId, week) { error = it }
    assertNull(error)
    // Takes the first document in the fixtures collection. It is the only one when week 1 holds a
    // single fixture.
    val fixtureId = FirebaseFirestore.getInstance().collection("leagues").document(league.leagueId)
        .collection("fixtures").get().result!!.documents.first().id
    // Without tables the fixture stays a draft.
    if (tables == null) return fixtureId
    CloudLeagueFixtureScheduleRepository().scheduleFixture(
        league.leagueId, CloudLeagueFixtureScheduleInput(fixtureId, 1_805_000_000_000, "BANKSHOT", tables)
    ) { error = it }
    assertNull(error)
    return fixtureId
}

/**
 * Reads one document from a subcollection under leagues/{leagueId}. result!! throws if the read
 * has produced no snapshot.
 */
fun leagueDoc(leagueId: String, collection: String, id: String) =
    FirebaseFirestore.getInstance().collection("leagues").document(leagueId).collection(collection).document(id).get().result!!
