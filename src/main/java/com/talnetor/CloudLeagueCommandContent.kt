/*
 * Renders the league command screen for one cloud league: live operations data (seasons,
 * divisions, venues, roster, matches) and standings for a chosen season and division, all drawn in
 * one scrolling column. Two repositories feed Compose state through observer callbacks, and each
 * subscription is torn down through the stop function it returns when its keys change or the
 * screen leaves composition. The season and division selection drives the standings subscription,
 * and an empty id means nothing is selected. At most one match row at a time can be expanded into
 * a result-entry control. The small helpers below supply the shared colors, cards, notices and
 * date and number formatting.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shared dark palette used by every composable in this file; green marks selected or successful
 * items, red marks errors and blue marks unselected action buttons.
 */
internal val LeagueCommandBackground = Color(0xFF040806)
internal val LeagueCommandPanel = Color(0xFF101713)
internal val LeagueCommandBorder = Color(0xFF315A41)
internal val LeagueCommandGreen = Color(0xFF55C64B)
internal val LeagueCommandGold = Color(0xFFF4C84B)
internal val LeagueCommandBlue = Color(0xFF5D8FEA)
internal val LeagueCommandText = Color(0xFFF4F8F5)
internal val LeagueCommandMuted = Color(0xFFB3BDB5)
internal val LeagueCommandRed = Color(0xFFFF6871)

/**
 * Builds the whole league command screen. Every piece of per-league state is keyed on leagueId, so
 * opening another league resets the selections, notice and expanded row instead of carrying them
 * over.
 */
@Composable
internal fun CloudLeagueCommandContent(
    league: CloudLeagueSummary,
    onBack: () -> Unit
) {
    // The repositories are remembered without a key, so one instance is reused across league
    // changes; only the state below is reset per league.
    val operationsRepository = remember { CloudLeagueOperationsRepository() }
    val standingsRepository = remember { CloudLeagueResultRepository() }
    var operations by remember(league.leagueId) {
        mutableStateOf(CloudLeagueOperationsState())
    }
    var standings by remember(league.leagueId) {
        mutableStateOf(CloudLeagueStandingsState())
    }
    // An empty string stands for "no selection" in both ids; the standings effect and the
    // standings panel both test isBlank before using them.
    var selectedSeasonId by remember(league.leagueId) { mutableStateOf("") }
    var selectedDivisionId by remember(league.leagueId) { mutableStateOf("") }
    // Holds the last message from the setup panel; a message starting with "SUCCESS" is shown in
    // green and any other message in red.
    var notice by remember(league.leagueId) { mutableStateOf<String?>(null) }
    // Id of the single match whose result entry is open, or null when none is; opening another row
    // replaces it, so only one control is shown at a time.
    var resultEntryMatchId by remember(league.leagueId) { mutableStateOf<String?>(null) }

    // observeLeague returns a stop function that is handed straight to onDispose, so the listener
    // is removed before a new leagueId subscribes or when the screen goes away.
    DisposableEffect(operationsRepository, league.leagueId) {
        val stop = operationsRepository.observeLeague(league.leagueId) {
            operations = it
        }
        onDispose(stop)
    }

    // Default the standings selection to the first season and division once they load.
    LaunchedEffect(operations.seasons, operations.divisions) {
        // Only a blank id is filled, so a season or division the user picked is never overwritten
        // when the lists refresh; with an empty list, orEmpty keeps the id blank.
        if (selectedSeasonId.isBlank()) selectedSeasonId = operations.seasons.firstOrNull()?.seasonId.orEmpty()
        if (selectedDivisionId.isBlank()) selectedDivisionId = operations.divisions.firstOrNull()?.divisionId.orEmpty()
    }

    // Keyed on both selected ids, so picking another season or division disposes the old standings
    // listener before the new one starts.
    DisposableEffect(standingsRepository, league.leagueId, selectedSeasonId, selectedDivisionId) {
        // Without a complete selection no listener is started and the state is reset with loading
        // off, which drops rows left over from an earlier selection.
        if (selectedSeasonId.isBlank() || selectedDivisionId.isBlank()) {
            standings = CloudLeagueStandingsState(loading = false)
            onDispose {}
        } else {
            val stop = standingsRepository.observeStandings(
                leagueId = league.leagueId,
                seasonId = selectedSeasonId,
                divisionId = selectedDivisionId
            ) { standings = it }
            onDispose(stop)
        }
    }

    // The whole screen is one vertically scrolling column, so each list below is drawn in full
    // with forEach rather than lazily.
    Surface(Modifier.fillMaxSize(), color = LeagueCommandBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(62.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, LeagueCommandGold)
            ) {
                Text("BACK TO LEAGUE APP", color = LeagueCommandGold, fontWeight = FontWeight.Black, fontSize = 17.sp)
            }

            Text("LEAGUE COMMAND", color = LeagueCommandText, fontSize = 32.sp, fontWeight = FontWeight.Black)
            Text(league.name.uppercase(), color = LeagueCommandGold, fontSize = 23.sp, fontWeight = FontWeight.Black)
            // Enum names are shown with underscores turned into spaces, so a value named A_B is
            // displayed as "A B".
            Text(
                "${CloudLeagueContract.canonicalDisciplineName(league.disciplineCode)} • ${league.status.name.replace('_', ' ')} • ${league.participantType.name}",
                color = LeagueCommandMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )

            // The same prefix test picks both the title and the accent, so a notice "SUCCESS:
            // saved" gets the title SUCCESS and a green accent.
            notice?.let {
                LeagueCommandNotice(
                    title = if (it.startsWith("SUCCESS")) "SUCCESS" else "LEAGUE COMMAND",
                    body = it,
                    accent = if (it.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed
                )
            }

            // The setup panel reports its outcome through this callback, and the message then
            // appears in the notice card above.
            LeagueCommandSetupPanel(league) { notice = it }

            // The spinner is drawn in addition to the sections below rather than instead of them,
            // so lists already received stay visible while loading is true.
            if (operations.loading) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(color = LeagueCommandGreen)
                }
            }

            operations.errorMessage?.let {
                LeagueCommandNotice("CLOUD DATA", it, LeagueCommandRed)
            }

            LeagueCommandHeading("SEASONS")
            if (operations.seasons.isEmpty()) {
                LeagueCommandNotice("NO SEASONS YET", "Add the first real season above.")
            } else {
                // Tapping a season card's button only changes selectedSeasonId; the standings
                // effect then resubscribes because it is keyed on that id.
                operations.seasons.forEach { season ->
                    LeagueCommandCard(
                        title = season.seasonName.uppercase(),
                        lineOne = "${season.status.name.replace('_', ' ')} • ${leagueCommandDay(season.startsAtMillis, league.timeZoneId)} — ${leagueCommandDay(season.endsAtMillis, league.timeZoneId)}",
                        lineTwo = "SEASON ID • ${season.seasonId}",
                        selected = selectedSeasonId == season.seasonId,
                        action = if (selectedSeasonId == season.seasonId) "SELECTED FOR STANDINGS" else "USE FOR STANDINGS",
                        onAction = { selectedSeasonId = season.seasonId }
                    )
                }
            }

            LeagueCommandHeading("DIVISIONS")
            if (operations.divisions.isEmpty()) {
                LeagueCommandNotice("NO DIVISIONS YET", "Add a division above before building the schedule.")
            } else {
                operations.divisions.forEach { division ->
                    LeagueCommandCard(
                        title = division.divisionName.uppercase(),
                        lineOne = "${division.city}, ${division.regionCode} • MAX ${division.maxParticipants}",
                        lineTwo = "DIVISION ID • ${division.divisionId}",
                        selected = selectedDivisionId == division.divisionId,
                        action = if (selectedDivisionId == division.divisionId) "SELECTED FOR STANDINGS" else "USE FOR STANDINGS",
                        onAction = { selectedDivisionId = division.divisionId }
                    )
                }
            }

            LeagueCommandHeading("STANDINGS")
            // The branch order matters: an incomplete selection is reported first, then loading,
            // then an error, and only then the empty-table case, so an error is never shown as "no
            // results".
            when {
                selectedSeasonId.isBlank() || selectedDivisionId.isBlank() -> LeagueCommandNotice(
                    "CHOOSE A SEASON AND DIVISION",
                    "Standings stay isolated by season and division."
                )
                standings.loading -> {
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = LeagueCommandGreen)
                }
                standings.errorMessage != null -> LeagueCommandNotice(
                    "STANDINGS COULD NOT LOAD",
                    standings.errorMessage ?: "",
                    LeagueCommandRed
                )
                standings.rows.isEmpty() -> LeagueCommandNotice(
                    "NO COMPLETED RESULTS YET",
                    "Official completed results will populate this table automatically."
                )
                else -> standings.rows.forEachIndexed { index, row ->
                    LeagueCommandCard(
                        title = "${index + 1}. ${row.displayName.uppercase()}",
                        lineOne = "${row.standingPoints} PTS • ${row.wins} W • ${row.losses} L • ${row.played} PLAYED",
                        lineTwo = "FOR ${row.pointsFor} • AGAINST ${row.pointsAgainst} • DIFF ${leagueCommandSigned(row.pointDifferential)}",
                        selected = index == 0
                    )
                }
            }

            LeagueCommandHeading("POOL ROOMS / VENUES")
            if (operations.venues.isEmpty()) {
                LeagueCommandNotice(
                    "NO VENUES YET",
                    "Add a pool room above so real table assignments have a home."
                )
            } else {
                operations.venues.forEach { venue ->
                    LeagueCommandCard(
                        title = venue.displayName.uppercase(),
                        lineOne = "${venue.city}, ${venue.regionCode} ${venue.countryCode}",
                        lineTwo = "${venue.tableCount} TABLES • ${venue.venueId}"
                    )
                }
            }

            LeagueCommandHeading("ROSTER")
            if (operations.participants.isEmpty()) {
                LeagueCommandNotice(
                    "ROSTER EMPTY",
                    "Approved league join requests will appear here automatically."
                )
            } else {
                // The division id is appended only when the participant has one, so a participant
                // without a division reads "PLAYER • ACTIVE" with no trailing separator.
                operations.participants.forEach { participant ->
                    LeagueCommandCard(
                        title = participant.displayName.uppercase(),
                        lineOne = "${participant.participantType.name} • ${if (participant.active) "ACTIVE" else "INACTIVE"}${participant.divisionId?.let { " • $it" } ?: ""}",
                        lineTwo = participant.participantId,
                        selected = participant.active
                    )
                }
            }

            LeagueCommandHeading("SCHEDULE / MATCHES")
            if (operations.matches.isEmpty()) {
                LeagueCommandNotice(
                    "NO CLOUD MATCHES YET",
                    "Schedule Center publishes real player assignments here and into My Match."
                )
            } else {
                operations.matches.forEach { match ->
                    val score = if (match.scoreOne != null && match.scoreTwo != null) {
                        " • ${match.scoreOne}-${match.scoreTwo}"
                    } else ""
                    // Player result entry needs a PLAYER league and a match status that the player
                    // entry contract allows to be finalized.
                    val canFinalizePlayerResult =
                        league.participantType == CloudLeagueParticipantType.PLAYER &&
                            CloudLeaguePlayerResultEntryContract.canFinalize(match.status)
                    // Team child result entry is decided entirely by its contract from the league
                    // type, the match status and the two team ids.
                    val canFinalizeTeamChildResult =
                        CloudLeagueTeamChildResultEntryContract.canShow(
                            participantType = league.participantType,
                            status = match.status,
                            teamOneId = match.teamOneId,
                            teamTwoId = match.teamTwoId
                        )
                    val showResultEntry = canFinalizePlayerResult || canFinalizeTeamChildResult
                    // Whether this match is the one expanded row; it drives the card highlight,
                    // the button label and whether an entry control is drawn below.
                    val rowExpanded = resultEntryMatchId == match.matchId
                    LeagueCommandCard(
                        title = "${match.playerOneName.uppercase()} vs ${match.playerTwoName.uppercase()}",
                        lineOne = "${match.status.name} • RACE ${match.raceTo}$score",
                        lineTwo = listOfNotNull(
                            match.scheduledAtMillis?.let { leagueCommandMoment(it, league.timeZoneId) },
                            match.venue.takeIf { value -> value.isNotBlank() },
                            "TABLE ${match.tableName}",
                            match.divisionId
                        ).joinToString(" • "),
                        selected = rowExpanded,
                        action = when {
                            // The player case is tested first, so if both contracts allowed entry
                            // the player labels and the player control would be used.
                            canFinalizePlayerResult -> if (rowExpanded) {
                                "CLOSE RESULT ENTRY"
                            } else {
                                "ENTER OFFICIAL RESULT"
                            }
                            canFinalizeTeamChildResult -> if (rowExpanded) {
                                "CLOSE PLAYER RESULT"
                            } else {
                                "ENTER PLAYER RESULT"
                            }
                            else -> null
                        },
                        onAction = if (showResultEntry) {
                            { resultEntryMatchId = if (rowExpanded) null else match.matchId }
                        } else {
                            null
                        }
                    )

                    // onClose clears the expanded id, which collapses the entry control.
                    if (canFinalizePlayerResult && rowExpanded) {
                        CloudLeaguePlayerResultControl(
                            leagueId = league.leagueId,
                            match = match,
                            onClose = { resultEntryMatchId = null }
                        )
                    } else if (canFinalizeTeamChildResult && rowExpanded) {
                        CloudLeagueTeamChildResultControl(
                            leagueId = league.leagueId,
                            match = match,
                            onClose = { resultEntryMatchId = null }
                        )
                    }
                }

                // This notice is drawn once after the whole match list, and only for TEAM leagues
                // that have at least one match.
                if (league.participantType == CloudLeagueParticipantType.TEAM) {
                    LeagueCommandNotice(
                        title = "TEAM CHILD MATCHES DO NOT AWARD STANDINGS HERE",
                        body = "Player-v-player team-night matches belong to the parent fixture. The parent team-night aggregate is the one official standings event."
                    )
                }
            }

            // A fixed footer line, centered across the full width.
            Text(
                "REAL CLOUD DATA • LARGE-PRINT POOL-ROOM CONTROLS • NO DEMO RECORDS IN LEAGUE COMMAND",
                modifier = Modifier.fillMaxWidth(),
                color = LeagueCommandMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp
            )
        }
    }
}

/**
 * Gold section title with extra top padding, which sets it apart from the previous section on top
 * of the column spacing.
 */
@Composable
internal fun LeagueCommandHeading(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 8.dp),
        color = LeagueCommandGold,
        fontSize = 24.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Generic list card. The button appears only when both action and onAction are non-null, and
 * selected turns the border, the first line and the button green.
 */
@Composable
internal fun LeagueCommandCard(
    title: String,
    lineOne: String,
    lineTwo: String,
    selected: Boolean = false,
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(1.dp, if (selected) LeagueCommandGreen else LeagueCommandBorder)
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(title, color = LeagueCommandText, fontSize = 19.sp, fontWeight = FontWeight.Black)
            Text(lineOne, color = if (selected) LeagueCommandGreen else LeagueCommandGold, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
            Text(lineTwo, color = LeagueCommandMuted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            if (action != null && onAction != null) {
                OutlinedButton(
                    onClick = onAction,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, if (selected) LeagueCommandGreen else LeagueCommandBlue)
                ) {
                    Text(action, color = if (selected) LeagueCommandGreen else LeagueCommandBlue, fontSize = 15.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Centered message card; only the title takes the accent color, while the body stays in the
 * standard text color.
 */
@Composable
internal fun LeagueCommandNotice(title: String, body: String, accent: Color = LeagueCommandGold) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(1.dp, LeagueCommandBorder)
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = accent, fontSize = 19.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(body, color = LeagueCommandText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.sp)
        }
    }
}

/**
 * Formats epoch milliseconds as a calendar day in the league's zone; zero or negative values mean
 * no date has been set, so 0 gives "DATE TBD". Under standard Java behavior an unknown zone id
 * falls back to GMT, and a new formatter is built on every call.
 */
private fun leagueCommandDay(value: Long, zone: String): String {
    if (value <= 0L) return "DATE TBD"
    return SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone(zone)
    }.format(Date(value))
}

/**
 * Like the day formatter but with the time of day added; there is no guard for zero, and the
 * caller only calls it when scheduledAtMillis is non-null.
 */
private fun leagueCommandMoment(value: Long, zone: String): String {
    return SimpleDateFormat("MMM d, yyyy • h:mm a", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone(zone)
    }.format(Date(value))
}

/**
 * Forces an explicit sign on non-negative values: 5 gives "+5", 0 gives "+0" and -3 stays "-3".
 */
private fun leagueCommandSigned(value: Int): String = if (value >= 0) "+$value" else value.toString()
