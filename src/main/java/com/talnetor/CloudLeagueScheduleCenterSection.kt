/*
 * Shows the fixtures of one league season and division, and lets the user open one work panel
 * under a fixture card. A DisposableEffect subscribes to the repository and replaces the whole
 * fixture state on each update. The three nullable ids record which fixture has its scheduling,
 * player-activation or team-lineup panel open. Each click handler clears the other two ids, so at
 * most one panel is open across the list. Each repository update also closes a panel whose fixture
 * is gone or no longer in a status that panel accepts. Notices after the list explain why actions
 * are hidden.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun CloudLeagueScheduleCenterSection(
    leagueId: String,
    selectedSeasonId: String,
    selectedDivisionId: String,
    timeZoneId: String,
    venues: List<CloudLeagueVenueRecord>,
    participantType: CloudLeagueParticipantType,
    leagueStatus: CloudLeagueStatus
) {
    // Remembered without keys, so one repository instance lives as long as this composable.
    // Because it is also an effect key, replacing it would restart the subscription.
    val repository = remember { CloudLeagueFixtureRepository() }
    // Keyed on the three ids, so changing league, season or division drops the old fixtures at
    // once, before the effect resubscribes. Without the keys, the previous division's list would
    // flash on screen.
    var state by remember(leagueId, selectedSeasonId, selectedDivisionId) {
        mutableStateOf(CloudLeagueFixtureState(loading = false))
    }
    // Holds the id of the fixture whose schedule editor is open, or null. The two vars below
    // follow the same pattern for the activation and team-lineup panels.
    var selectedFixtureId by remember(leagueId, selectedSeasonId, selectedDivisionId) {
        mutableStateOf<String?>(null)
    }
    var activationFixtureId by remember(leagueId, selectedSeasonId, selectedDivisionId) {
        mutableStateOf<String?>(null)
    }
    var teamLineupFixtureId by remember(
        leagueId,
        selectedSeasonId,
        selectedDivisionId
    ) { mutableStateOf<String?>(null) }

    // validateLeagueStatus returns null when the status is acceptable. The same flag gates both
    // player activation and team lineups.
    val leagueAllowsPlayerAssignment =
        CloudLeaguePlayerFixtureActivationContract.validateLeagueStatus(leagueStatus) == null
    // When any key changes, onDispose of the previous run is called before this block runs again.
    // The old listener is therefore removed before the new one is added.
    DisposableEffect(repository, leagueId, selectedSeasonId, selectedDivisionId) {
        // With a blank season or division there is nothing to observe, so no listener is
        // registered and onDispose has nothing to remove.
        val registration = if (selectedSeasonId.isBlank() || selectedDivisionId.isBlank()) {
            state = CloudLeagueFixtureState(loading = false)
            null
        } else {
            state = CloudLeagueFixtureState(loading = true)
            // observeFixtures returns a function that onDispose invokes to stop listening. Each
            // callback replaces the whole state, including the loading and error fields.
            repository.observeFixtures(leagueId, selectedSeasonId, selectedDivisionId) { nextState ->
                state = nextState
                // Close any open panel whose fixture vanished or left the status that panel needs.
                selectedFixtureId?.let { fixtureId ->
                    val fixture = nextState.fixtures.firstOrNull { it.fixtureId == fixtureId }
                    // The editor only makes sense for a DRAFT fixture. Once a save moves the
                    // fixture to SCHEDULED, the editor closes on the next update.
                    if (fixture == null || fixture.status != CloudLeagueFixtureStatus.DRAFT) {
                        selectedFixtureId = null
                    }
                }
                activationFixtureId?.let { fixtureId ->
                    val fixture = nextState.fixtures.firstOrNull { it.fixtureId == fixtureId }
                    // Player activation is offered only for SCHEDULED fixtures, so the publisher
                    // closes once the fixture moves past that status.
                    if (fixture == null || fixture.status != CloudLeagueFixtureStatus.SCHEDULED) {
                        activationFixtureId = null
                    }
                }
                teamLineupFixtureId?.let { fixtureId ->
                    val fixture = nextState.fixtures.firstOrNull { it.fixtureId == fixtureId }
                    // Both statuses are accepted, so a lineup panel stays open when its fixture
                    // moves from SCHEDULED to LINEUP_OPEN.
                    if (fixture == null || fixture.status !in setOf(
                            CloudLeagueFixtureStatus.SCHEDULED,
                            CloudLeagueFixtureStatus.LINEUP_OPEN
                        )
                    ) {
                        teamLineupFixtureId = null
                    }
                }
            }
        }
        // Removing the listener stops callbacks for a previous selection from writing into the
        // current state.
        onDispose { registration?.invoke() }
    }

    LeagueCommandHeading("SCHEDULE CENTER")
    // Branch order matters: a blank selection wins, then loading, then an error, then an empty
    // list. A state that has both loading and an error message shows the spinner.
    when {
        selectedSeasonId.isBlank() || selectedDivisionId.isBlank() -> {
            LeagueCommandNotice(
                "CHOOSE A SEASON AND DIVISION",
                "Schedule Center follows the same real season and division selected above."
            )
        }

        state.loading -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = LeagueCommandGreen)
            Text(
                text = "LOADING REAL CLOUD FIXTURES…",
                color = LeagueCommandMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        // Because state is read through a delegate, errorMessage cannot be smart-cast. orEmpty
        // turns it into a String.
        state.errorMessage != null -> {
            LeagueCommandNotice(
                title = "SCHEDULE COULD NOT LOAD",
                body = state.errorMessage.orEmpty(),
                accent = LeagueCommandRed
            )
        }

        state.fixtures.isEmpty() -> {
            LeagueCommandNotice(
                title = "NO FIXTURES PUBLISHED YET",
                body = "Save a generated schedule week as DRAFT above. " +
                    "Real fixtures will appear here immediately — no demo teams and no fake dates."
            )
        }

        else -> {
            // For example, one fixture gives "1 REAL FIXTURE • FIRESTORE LIVE" and three give "3
            // REAL FIXTURES • FIRESTORE LIVE".
            Text(
                text = "${state.fixtures.size} REAL " +
                    "${if (state.fixtures.size == 1) "FIXTURE" else "FIXTURES"} • FIRESTORE LIVE",
                color = LeagueCommandGreen,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 23.sp
            )
            state.fixtures.forEach { fixture ->
                val editing = selectedFixtureId == fixture.fixtureId
                // The three show flags cannot be true together. Scheduling needs DRAFT, while the
                // other two need PLAYER or TEAM and non-DRAFT statuses.
                val showScheduleControl = fixture.status == CloudLeagueFixtureStatus.DRAFT
                val activating = activationFixtureId == fixture.fixtureId
                val teamLineupOpen = teamLineupFixtureId == fixture.fixtureId
                // Besides a PLAYER league in an accepted status, the fixture's tables must pass
                // validateTables. The notice below describes that rule as exactly one reserved
                // table.
                val showPlayerActivation = participantType == CloudLeagueParticipantType.PLAYER &&
                    leagueAllowsPlayerAssignment &&
                    fixture.status == CloudLeagueFixtureStatus.SCHEDULED &&
                    CloudLeaguePlayerFixtureActivationContract.validateTables(fixture.tableNames) == null
                // A team fixture needs at least one non-blank table name. Names such as ["", " "]
                // leave this flag false.
                val showTeamLineup = participantType == CloudLeagueParticipantType.TEAM &&
                    leagueAllowsPlayerAssignment &&
                    fixture.status in setOf(
                        CloudLeagueFixtureStatus.SCHEDULED,
                        CloudLeagueFixtureStatus.LINEUP_OPEN
                    ) &&
                    fixture.tableNames.any(String::isNotBlank)
                // A null label means the card shows no action button. Only one branch can apply,
                // so this order is not a priority ranking.
                val buttonLabel = when {
                    showScheduleControl -> if (editing) "CLOSE SCHEDULER" else "SCHEDULE THIS MATCHUP"
                    showPlayerActivation -> if (activating) {
                        "CLOSE MY MATCH PUBLISHER"
                    } else "SEND TO MY MATCH"
                    showTeamLineup -> if (teamLineupOpen) {
                        "CLOSE TEAM LINEUP"
                    } else "OPEN TEAM LINEUP"
                    else -> null
                }
                val onPrimaryClick = when {
                    // The remember keys include the ids and the toggle flag, so the lambda is
                    // rebuilt whenever the values it captures change. A click closes the other two
                    // panel types, then toggles this fixture's editor.
                    showScheduleControl -> remember(
                        selectedFixtureId,
                        activationFixtureId,
                        teamLineupFixtureId,
                        editing,
                        fixture
                    ) {
                        {
                            activationFixtureId = null
                            teamLineupFixtureId = null
                            selectedFixtureId = if (editing) null else fixture.fixtureId
                        }
                    }

                    // Same toggle as the scheduler: it clears the editor and lineup ids, then
                    // opens or closes the publisher for this fixture.
                    showPlayerActivation -> remember(
                        activationFixtureId,
                        selectedFixtureId,
                        teamLineupFixtureId,
                        activating,
                        fixture
                    ) {
                        {
                            selectedFixtureId = null
                            teamLineupFixtureId = null
                            activationFixtureId = if (activating) {
                                null
                            } else fixture.fixtureId
                        }
                    }

                    showTeamLineup -> remember(
                        teamLineupFixtureId,
                        selectedFixtureId,
                        activationFixtureId,
                        teamLineupOpen,
                        fixture
                    ) {
                        {
                            selectedFixtureId = null
                            activationFixtureId = null
                            teamLineupFixtureId = if (teamLineupOpen) {
                                null
                            } else fixture.fixtureId
                        }
                    }

                    else -> null
                }
                // lineOne shows the status with underscores turned to spaces, for example
                // LINEUP_OPEN becomes "LINEUP OPEN". A null or non-positive scheduledAtMillis
                // shows "DATE / TIME TBD". "SMART TABLE VERIFIED" appears only when table ids
                // exist and match the names in count, for example 2 ids and 2 names. lineTwo drops
                // blank table names, so ["T1", "", "T3"] becomes "T1, T3".
                LeagueCommandCard(
                    title = "WEEK ${fixture.weekNumber} • " +
                        "${fixture.homeParticipantName.uppercase()} vs " +
                        fixture.awayParticipantName.uppercase(),
                    lineOne = "${fixture.status.name.replace('_', ' ')} • " +
                        "${fixture.scheduledAtMillis?.takeIf { it > 0L }?.fixtureMoment(timeZoneId) ?: "DATE / TIME TBD"}" +
                        "${if (fixture.tableIds.isNotEmpty() && fixture.tableIds.size == fixture.tableNames.size) " • SMART TABLE VERIFIED" else ""}",
                    lineTwo = "${fixture.venueName.orEmpty().ifBlank { "VENUE TBD" }} • " +
                        "${fixture.tableNames.filter(String::isNotBlank).joinToString(", ").ifBlank { "TABLES TBD" }} • " +
                        fixture.fixtureId,
                    selected = fixture.status in setOf(
                        CloudLeagueFixtureStatus.SCHEDULED,
                        CloudLeagueFixtureStatus.READY,
                        CloudLeagueFixtureStatus.LINEUP_OPEN
                    ),
                    action = buttonLabel,
                    onAction = onPrimaryClick
                )
                // The editor renders only while the fixture is still DRAFT and is the selected
                // one. A stale selectedFixtureId alone therefore shows nothing.
                if (showScheduleControl && editing) {
                    val onClose = remember(selectedFixtureId) { { selectedFixtureId = null } }
                    CloudLeagueFixtureScheduleEditor(
                        leagueId = leagueId,
                        fixture = fixture,
                        venues = venues,
                        timeZoneId = timeZoneId,
                        participantType = participantType,
                        onClose = onClose
                    )
                }
                // The activation control is drawn only when this fixture still qualifies for
                // activation and its id is the open one.
                if (showPlayerActivation && activating) {
                    val onClose = remember(
                        activationFixtureId
                    ) { { activationFixtureId = null } }
                    CloudLeaguePlayerFixtureActivationControl(
                        leagueId = leagueId,
                        fixture = fixture,
                        onClose = onClose
                    )
                }
                // onClose only clears the lineup id. The next recomposition then removes the
                // control.
                if (showTeamLineup && teamLineupOpen) {
                    CloudLeagueTeamLineupControl(
                        leagueId = leagueId,
                        fixture = fixture,
                        onClose = remember(teamLineupFixtureId) {
                            { teamLineupFixtureId = null }
                        }
                    )
                }
            }
            // Each notice is shown once for the whole list, when any fixture matches. This one
            // explains why SCHEDULED player fixtures have no send button.
            if (participantType == CloudLeagueParticipantType.PLAYER && !leagueAllowsPlayerAssignment &&
                state.fixtures.any { it.status == CloudLeagueFixtureStatus.SCHEDULED }
            ) {
                LeagueCommandNotice(
                    "PLAYER MATCHES WAIT UNTIL LEAGUE IS ACTIVE",
                    "Scheduled player fixtures stay staged until League Command advances " +
                        "the league to ACTIVE or PLAYOFFS."
                )
            }
            // Shown whatever the league status, so it can appear together with the league-status
            // notice above.
            if (participantType == CloudLeagueParticipantType.PLAYER && state.fixtures.any {
                    it.status == CloudLeagueFixtureStatus.SCHEDULED &&
                        CloudLeaguePlayerFixtureActivationContract.validateTables(it.tableNames) != null
                }
            ) {
                LeagueCommandNotice(
                    "PLAYER FIXTURE NEEDS ONE TABLE",
                    "A player-v-player fixture must reserve exactly one table before it can be sent to My Match.",
                    accent = LeagueCommandRed
                )
            }
            // The team counterpart of the player notice: lineups stay hidden while the league
            // status fails validation.
            if (participantType == CloudLeagueParticipantType.TEAM && !leagueAllowsPlayerAssignment &&
                state.fixtures.any {
                    it.status in setOf(
                        CloudLeagueFixtureStatus.SCHEDULED,
                        CloudLeagueFixtureStatus.LINEUP_OPEN
                    )
                }
            ) {
                LeagueCommandNotice(
                    "TEAM LINEUPS WAIT UNTIL LEAGUE IS ACTIVE",
                    "Scheduled team fixtures stay staged until League Command advances " +
                        "the league to ACTIVE or PLAYOFFS."
                )
            }
            // Flags any active team fixture whose table names are all blank. An empty list counts,
            // because all() is true on an empty list.
            if (participantType == CloudLeagueParticipantType.TEAM && state.fixtures.any {
                    it.status in setOf(
                        CloudLeagueFixtureStatus.SCHEDULED,
                        CloudLeagueFixtureStatus.LINEUP_OPEN
                    ) && it.tableNames.all(String::isBlank)
                }
            ) {
                LeagueCommandNotice(
                    "TEAM FIXTURE NEEDS A TABLE",
                    "Reserve at least one real table before opening the team lineup.",
                    accent = LeagueCommandRed
                )
            }
            // This notice appears only when at least one team fixture actually shows the lineup
            // button.
            if (participantType == CloudLeagueParticipantType.TEAM && leagueAllowsPlayerAssignment &&
                state.fixtures.any {
                    it.status in setOf(
                        CloudLeagueFixtureStatus.SCHEDULED,
                        CloudLeagueFixtureStatus.LINEUP_OPEN
                    ) && it.tableNames.any(String::isNotBlank)
                }
            ) {
                LeagueCommandNotice(
                    "TEAM LINEUP USES REAL BHL ROSTERS",
                    "Open a team fixture, select one real shooter from each locked roster, " +
                        "choose a reserved table, and add the player match. The parent team " +
                        "night remains the single standings event."
                )
            }
        }
    }
}

/**
 * Formats epoch millis in the league's time zone, as a month abbreviation, day and year, then a
 * 12-hour time with AM/PM. Month names follow the device's default locale. A new formatter is
 * built on each call. TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
 */
private fun Long.fixtureMoment(timeZoneId: String): String {
    val formatter = SimpleDateFormat(
        "MMM d, yyyy • h:mm a",
        Locale.getDefault()
    ).apply {
        timeZone = TimeZone.getTimeZone(timeZoneId)
    }
    return formatter.format(Date(this))
}
