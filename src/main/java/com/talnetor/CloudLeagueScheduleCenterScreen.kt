/*
 * Shows a league's schedule screen in Compose. The operator picks a season and a division from
 * live league data, builds a double round-robin fixture preview for that division's active
 * participants, and passes the selection on to the publish and scheduling sections. Each state
 * pushed by the repository's league observer goes into `operations`, and that state drives the
 * season and division lists. Two effects keep the selected ids pointing at records that exist and
 * clear the preview whenever either id changes. The preview is built only when the button is
 * pressed, is checked with `CloudLeagueFixtureContract.validatePlan`, and lives only in
 * `previewWeeks`.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `league` supplies the id, participant type, time zone and status used below. `onBack` is only
 * wired to the top button, so leaving the screen is left to the caller.
 */
@Composable
fun CloudLeagueScheduleCenterScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit
) {
    // The repository is remembered with no key, so one instance survives recompositions even when
    // `league` changes. Switching leagues is handled by re-subscribing in the effect below, not by
    // making a new repository.
    val operationsRepository = remember { CloudLeagueOperationsRepository() }
    // Every piece of per-league state is keyed by `leagueId`. Opening a different league resets
    // operations, selections and preview to their defaults instead of carrying ids from the
    // previous league into it.
    var operations by remember(league.leagueId) {
        mutableStateOf(CloudLeagueOperationsState())
    }
    // An empty string means nothing is selected, and the `isBlank` checks below treat it that way.
    var selectedSeasonId by remember(league.leagueId) {
        mutableStateOf("")
    }
    var selectedDivisionId by remember(league.leagueId) {
        mutableStateOf("")
    }
    // The full generated plan is kept here, not just the weeks shown on screen. The publish
    // controls receive this whole list.
    var previewWeeks by remember(league.leagueId) {
        mutableStateOf<List<CloudLeagueFixtureWeek>>(emptyList())
    }
    // Null means there is no failure to show. The button handler replaces it with a short
    // uppercase message when a build attempt throws.
    var previewError by remember(league.leagueId) {
        mutableStateOf<String?>(null)
    }
    // The value returned by `observeLeague` is handed to `onDispose`. It runs when the league id
    // or repository changes, or when the screen leaves composition, so the old subscription is
    // stopped before a new one starts.
    DisposableEffect(operationsRepository, league.leagueId) {
        val stop = operationsRepository.observeLeague(league.leagueId) {
            operations = it
        }
        onDispose(stop)
    }

    val seasons = operations.seasons
    val divisions = operations.divisions

    // Runs again whenever the season or division list changes. If the selected season is blank or
    // no longer in the list, it falls back to the first season, or to an empty string when there
    // are none. Example: "s2" is selected and a refresh drops it, so the selection moves to
    // `seasons[0]`.
    LaunchedEffect(seasons, divisions) {
        if (
            selectedSeasonId.isBlank() ||
            seasons.none { it.seasonId == selectedSeasonId }
        ) {
            selectedSeasonId = seasons.firstOrNull()?.seasonId.orEmpty()
        }
        // The division is checked after the season, and the early return skips only the division
        // reset. A division that is still present keeps its selection. Otherwise the first
        // division is chosen, or an empty string when the list is empty.
        if (
            selectedDivisionId.isNotBlank() &&
            divisions.any { it.divisionId == selectedDivisionId }
        ) {
            return@LaunchedEffect
        }
        selectedDivisionId = divisions.firstOrNull()?.divisionId.orEmpty()
    }

    // A new season or division invalidates any preview built so far.
    LaunchedEffect(selectedSeasonId, selectedDivisionId) {
        // The automatic selection above changes these ids once data arrives, so this effect also
        // fires then. At that point the preview is still empty and clearing it changes nothing.
        previewWeeks = emptyList()
        previewError = null
    }

    // Recomputed on every recomposition from the latest `operations`. Only active participants in
    // the selected division whose type matches the league's participant type count toward the
    // preview.
    val previewParticipants = operations.participants.filter { participant ->
        participant.active &&
            participant.divisionId == selectedDivisionId &&
            participant.participantType == league.participantType
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LeagueCommandBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                border = BorderStroke(1.dp, LeagueCommandGold),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("BACK TO LEAGUE COMMAND", fontWeight = FontWeight.Black)
            }

            Text(
                text = "SCHEDULE CENTER",
                color = LeagueCommandText,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = league.name.uppercase(),
                color = LeagueCommandGold,
                fontSize = 23.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "REAL FIRESTORE FIXTURES • NO DEMO TEAMS • NO FAKE DATES",
                color = LeagueCommandGreen,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp
            )

            // A cloud error is shown above the lists but does not hide them. The sections below
            // still render whatever `operations` currently holds.
            operations.errorMessage?.let { message ->
                LeagueCommandNotice(
                    title = "CLOUD DATA",
                    body = message,
                    accent = LeagueCommandRed
                )
            }

            LeagueCommandHeading("SEASON")
            if (operations.seasons.isEmpty()) {
                LeagueCommandNotice(
                    title = "NO SEASONS YET",
                    body = "Create the league season in League Command first."
                )
            } else {
                // Tapping a card sets `selectedSeasonId`, which triggers the reset effect and
                // throws away any preview that was built.
                operations.seasons.forEach { record ->
                    val selected = record.seasonId == selectedSeasonId
                    LeagueCommandCard(
                        title = record.seasonName.uppercase(),
                        lineOne = record.status.name.replace('_', ' '),
                        lineTwo = "SEASON ID • ${record.seasonId}",
                        selected = selected,
                        action = if (selected) "SELECTED" else "VIEW THIS SEASON"
                    ) {
                        selectedSeasonId = record.seasonId
                    }
                }
            }

            LeagueCommandHeading("DIVISION")
            if (operations.divisions.isEmpty()) {
                LeagueCommandNotice(
                    title = "NO DIVISIONS YET",
                    body = "Create a division in League Command first."
                )
            } else {
                // Same pattern as the season list. Selecting a division also changes
                // `previewParticipants` and clears the preview through the reset effect.
                operations.divisions.forEach { record ->
                    val selected = record.divisionId == selectedDivisionId
                    LeagueCommandCard(
                        title = record.divisionName.uppercase(),
                        lineOne = "${record.city}, ${record.regionCode} • " +
                            "MAX ${record.maxParticipants}",
                        lineTwo = "DIVISION ID • ${record.divisionId}",
                        selected = selected,
                        action = if (selected) {
                            "SELECTED"
                        } else {
                            "VIEW THIS DIVISION"
                        }
                    ) {
                        selectedDivisionId = record.divisionId
                    }
                }
            }

            LeagueCommandHeading("DOUBLE ROUND-ROBIN PREVIEW")
            // Only the first matching branch renders: no division, then too few participants, then
            // the server-planner check, and only then the build button.
            when {
                selectedDivisionId.isBlank() -> {
                    LeagueCommandNotice(
                        title = "CHOOSE A DIVISION",
                        body = "Select the real division above before building a schedule preview."
                    )
                }

                // The plural suffix follows the count. One participant reads "1 active …
                // participant", and zero reads "0 active … participants".
                previewParticipants.size < 2 -> {
                    LeagueCommandNotice(
                        title = "NEED AT LEAST TWO ACTIVE PARTICIPANTS",
                        body =
                            "This division currently has ${previewParticipants.size} " +
                                "active ${league.participantType.name.lowercase()} " +
                                "participant${if (previewParticipants.size == 1) "" else "s"}."
                    )
                }

                // `requiresServerPlanner` decides from the participant count alone whether the
                // phone may build the preview. When it returns true, no build button is offered.
                CloudLeagueFixtureContract.requiresServerPlanner(
                    previewParticipants.size
                ) -> {
                    LeagueCommandNotice(
                        title = "SERVER SCHEDULER REQUIRED",
                        body =
                            "This division has ${previewParticipants.size} active " +
                                "participants. Phone preview is deliberately capped " +
                                "at 32; " +
                                "larger divisions route to the world-scale server scheduler."
                    )
                }

                else -> {
                    // Error and weeks are cleared before each attempt, so a failed attempt never
                    // leaves a previous preview on screen. On failure, a null or blank message
                    // becomes the fixed text; any other message is uppercased and cut to 220
                    // characters.
                    OutlinedButton(
                        onClick = {
                            previewError = null
                            previewWeeks = emptyList()
                            runCatching {
                                // The contract participants carry only the id and the display
                                // name, so activity, division and type play no further part once
                                // the filter above has run.
                                val contractParticipants =
                                    previewParticipants.map { participant ->
                                        CloudLeagueFixtureParticipant(
                                            participantId =
                                                participant.participantId,
                                            displayName = participant.displayName
                                        )
                                    }
                                // `runCatching` catches exceptions from generation as well as from
                                // validation. Either way the failure goes to `onFailure`, and
                                // `previewWeeks` stays empty.
                                CloudLeagueFixtureContract
                                    .generateDoubleRoundRobin(contractParticipants)
                                    .also { weeks ->
                                        val validationErrors =
                                            CloudLeagueFixtureContract
                                                .validatePlan(weeks)
                                        // `require` throws `IllegalArgumentException` when any
                                        // validation error exists. Its message joins at most the
                                        // first three errors with " • ", so an invalid plan is
                                        // never stored.
                                        require(validationErrors.isEmpty()) {
                                            validationErrors.take(3)
                                                .joinToString(" • ")
                                        }
                                    }
                            }.onSuccess { weeks ->
                                previewWeeks = weeks
                                // Fixtures are summed across weeks. For example, three weeks
                                // holding 2, 2 and 1 fixtures give 5.
                                val fixtureCount =
                                    weeks.sumOf { week -> week.fixtures.size }
                                // Analytics is reported only after a plan has passed validation
                                // and been stored. Failed attempts send nothing.
                                BilliardHutchAnalytics.schedulePreviewBuilt(
                                    participantType = league.participantType,
                                    participantCount =
                                        previewParticipants.size,
                                    weekCount = weeks.size,
                                    fixtureCount = fixtureCount
                                )
                            }.onFailure { error ->
                                previewError = error.message
                                    ?.takeIf { it.isNotBlank() }
                                    ?.uppercase()
                                    ?.take(220)
                                    ?: "SCHEDULE PREVIEW COULD NOT BE BUILT"
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        border = BorderStroke(2.dp, LeagueCommandBlue),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(
                            "BUILD DOUBLE ROUND-ROBIN PREVIEW",
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            // The preview error is drawn outside the `when` above, so it stays visible even if the
            // branch changes, until the next attempt or a selection change clears it.
            previewError?.let { message ->
                LeagueCommandNotice(
                    title = "PREVIEW COULD NOT BE BUILT",
                    body = message,
                    accent = LeagueCommandRed
                )
            }

            // The summary counts the whole plan but states how many weeks are shown. With 10
            // weeks, it reads "Showing the first 6 weeks" and the notice below reports 4 more.
            if (previewWeeks.isNotEmpty()) {
                val fixtureCount = previewWeeks.sumOf { it.fixtures.size }
                LeagueCommandNotice(
                    title = "PREVIEW READY • NOT PUBLISHED",
                    body =
                        "${previewParticipants.size} participants • " +
                            "${previewWeeks.size} weeks • $fixtureCount fixtures. " +
                            "Showing the first ${minOf(
                                SCHEDULE_PREVIEW_WEEK_LIMIT,
                                previewWeeks.size
                            )} weeks below. Nothing has been written to Firestore.",
                    accent = LeagueCommandGreen
                )
                // Only the first `SCHEDULE_PREVIEW_WEEK_LIMIT` weeks are rendered. The rest stay
                // in `previewWeeks` and still reach the publish controls.
                previewWeeks.take(SCHEDULE_PREVIEW_WEEK_LIMIT).forEach { week ->
                    Text(
                        text = "WEEK ${week.weekNumber}",
                        color = LeagueCommandGold,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    week.fixtures.forEach { fixture ->
                        LeagueCommandCard(
                            title =
                                "${fixture.homeParticipantName.uppercase()} vs " +
                                    fixture.awayParticipantName.uppercase(),
                            lineOne =
                                "HOME • ${fixture.homeParticipantName}",
                            lineTwo =
                                "AWAY • ${fixture.awayParticipantName} • " +
                                    "PREVIEW ONLY"
                        )
                    }
                    // A bye notice appears only when the week names a non-blank bye participant.
                    // Weeks with a null or blank name show fixtures only.
                    week.byeParticipantName
                        ?.takeIf(String::isNotBlank)
                        ?.let { bye ->
                            LeagueCommandNotice(
                                title = "WEEK ${week.weekNumber} BYE",
                                body = bye.uppercase()
                            )
                        }
                }
                // Shown only when weeks were cut off. The title gives the number of hidden weeks,
                // the list size minus the limit.
                if (previewWeeks.size > SCHEDULE_PREVIEW_WEEK_LIMIT) {
                    LeagueCommandNotice(
                        title =
                            "${previewWeeks.size - SCHEDULE_PREVIEW_WEEK_LIMIT} " +
                                "MORE WEEKS IN THIS PREVIEW",
                        body =
                            "The full plan remains in memory. Weeks are saved one " +
                                "at a time so a preview can never silently become " +
                                "the official schedule."
                    )
                }
            }

            // The publish controls get the current selection and the full week list. That list is
            // empty until a preview has been built for this season and division.
            CloudLeagueSchedulePublishControls(
                league = league,
                selectedSeasonId = selectedSeasonId,
                selectedDivisionId = selectedDivisionId,
                previewWeeks = previewWeeks
            )

            // The scheduling section gets the ids, the league's time zone and status, and the
            // venues from `operations`. It does not get the preview weeks.
            CloudLeagueScheduleCenterSection(
                leagueId = league.leagueId,
                selectedSeasonId = selectedSeasonId,
                selectedDivisionId = selectedDivisionId,
                timeZoneId = league.timeZoneId,
                venues = operations.venues,
                participantType = league.participantType,
                leagueStatus = league.status
            )

            LeagueCommandNotice(
                title = "DRAFT FIRST • OFFICIAL SECOND",
                body =
                    "Save one generated week at a time as DRAFT. Then assign " +
                        "date/time, venue and tables before advancing it to the " +
                        "official scheduled league night."
            )
        }
    }
}

/**
 * The limit caps how many preview weeks are drawn on screen. It has no effect on how many weeks
 * are generated or kept.
 */
private const val SCHEDULE_PREVIEW_WEEK_LIMIT = 6
