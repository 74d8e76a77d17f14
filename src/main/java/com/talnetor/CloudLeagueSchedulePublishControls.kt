/*
 * Shows a control that saves a previewed round-robin schedule to the cloud as drafts, one week per
 * confirmed tap. It watches the saved fixtures for the chosen league, season and division. It
 * compares their ids with the ids the publish repository derives for each preview week, and the
 * first week missing any id becomes the next one to save. Saving takes two steps: arm a
 * confirmation, then confirm. The publishing flag blocks repeat taps until publishDraftWeek's
 * callback reports back.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CloudLeagueSchedulePublishControls(
    league: CloudLeagueSummary,
    selectedSeasonId: String,
    selectedDivisionId: String,
    previewWeeks: List<CloudLeagueFixtureWeek>
) {
    // Returns before any state is remembered or observed, so nothing renders or subscribes without
    // a preview and a chosen season and division.
    if (previewWeeks.isEmpty() || selectedSeasonId.isBlank() || selectedDivisionId.isBlank()) return
    val fixtureRepository = remember { CloudLeagueFixtureRepository() }
    val publishRepository = remember { CloudLeagueSchedulePublishRepository() }
    // Keyed on league, season and division, so switching any of them drops the old fixtures and
    // starts again in loading.
    var fixtureState by remember(league.leagueId, selectedSeasonId, selectedDivisionId) {
        mutableStateOf(CloudLeagueFixtureState(loading = true))
    }
    var confirmWeekNumber by remember(league.leagueId, selectedSeasonId, selectedDivisionId) {
        mutableStateOf<Int?>(null)
    }
    // Keyed only on the league, so the flag is not reset by a season or division switch.
    var publishing by remember(league.leagueId) { mutableStateOf(false) }
    var notice by remember(league.leagueId, selectedSeasonId, selectedDivisionId) { mutableStateOf<String?>(null) }

    // Restarts loading and resubscribes whenever a key changes; the stop function runs on dispose
    // so the old listener stops writing into fixtureState.
    DisposableEffect(fixtureRepository, league.leagueId, selectedSeasonId, selectedDivisionId) {
        fixtureState = CloudLeagueFixtureState(loading = true)
        val stop = fixtureRepository.observeFixtures(league.leagueId, selectedSeasonId, selectedDivisionId) { fixtureState = it }
        onDispose { stop() }
    }

    // A week counts as saved only when every id the repository would generate for it appears in
    // this set.
    val existingFixtureIds = fixtureState.fixtures.map { it.fixtureId }.toSet()
    // Maps each week number to the fixture ids draftInputs builds for it; the match against saved
    // records holds only if draftInputs gives the same ids each time.
    val expectedIdsByWeek = previewWeeks.associate { week ->
        week.weekNumber to CloudLeagueSchedulePublishRepository.draftInputs(
            selectedSeasonId,
            selectedDivisionId,
            week
        ).map { it.fixtureId }.toSet()
    }
    // Example: with weeks 1 to 4 where weeks 1 and 3 are fully saved, completedWeeks is 2 and
    // nextWeek is week 2. A week with no fixtures counts as complete, since all is true on an
    // empty set.
    val completedWeeks = previewWeeks.count { week ->
        expectedIdsByWeek.getValue(week.weekNumber).all(existingFixtureIds::contains)
    }
    // The first week, in preview order, that still lacks an id; null means every week is saved.
    val nextWeek = previewWeeks.firstOrNull { week ->
        val ids = expectedIdsByWeek.getValue(week.weekNumber)
        !ids.all(existingFixtureIds::contains)
    }
    val nextWeekNumber = nextWeek?.weekNumber
    // Drop a pending confirmation once the next unsaved week changes.
    LaunchedEffect(nextWeekNumber) {
        // A confirmation shows only when confirmWeekNumber equals the next week, so this clears a
        // leftover value after a save or a remote change moves the next week.
        if (confirmWeekNumber != nextWeek?.weekNumber) confirmWeekNumber = null
    }

    LeagueCommandHeading("SAVE SCHEDULE DRAFTS")
    // While loading, only the spinner renders; the return also hides every notice and button
    // below.
    if (fixtureState.loading) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = LeagueCommandGreen)
            Text(
                "CHECKING SAVED WEEKS…",
                color = LeagueCommandMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        return
    }
    // A load error replaces the rest of the control.
    fixtureState.errorMessage?.let {
        LeagueCommandNotice("DRAFT PUBLISH STATUS COULD NOT LOAD", it, LeagueCommandRed)
        return
    }
    if (nextWeek == null) {
        LeagueCommandNotice(
            "ALL ${previewWeeks.size} WEEKS SAVED AS DRAFTS",
            "The round-robin structure is now stored safely. These fixtures are still DRAFT until the director assigns date/time, venue and tables.",
            LeagueCommandGreen
        )
        return
    }

    LeagueCommandNotice(
        "DRAFT PROGRESS • $completedWeeks OF ${previewWeeks.size} WEEKS",
        "Next: Week ${nextWeek.weekNumber}. Saving a week creates real cloud fixture records, but does NOT make them playable or official yet."
    )
    // Success messages set below start with SUCCESS; any other text is an error string and is
    // shown in red.
    notice?.let { publishMessage ->
        LeagueCommandNotice(
            if (publishMessage.startsWith("SUCCESS")) "SUCCESS" else "SCHEDULE DRAFT",
            publishMessage,
            if (publishMessage.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed
        )
    }

    if (confirmWeekNumber == nextWeek.weekNumber) {
        LeagueCommandNotice(
            title = "CONFIRM WEEK ${nextWeek.weekNumber}",
            body = "Save ${nextWeek.fixtures.size} fixture${if (nextWeek.fixtures.size == 1) "" else "s"} as DRAFT? This is atomic: the whole week saves or none of it does."
        )
        // onClick also checks publishing, which catches a second tap that lands before
        // recomposition disables the button.
        OutlinedButton(
            onClick = {
                if (publishing) return@OutlinedButton
                publishing = true
                notice = null
                publishRepository.publishDraftWeek(
                    leagueId = league.leagueId,
                    seasonId = selectedSeasonId,
                    divisionId = selectedDivisionId,
                    week = nextWeek
                ) { error ->
                    publishing = false
                    // On success the confirmation clears; the next week appears once the observer
                    // reports the new fixtures. On error the confirmation stays, so the same week
                    // can be retried.
                    if (error == null) {
                        BilliardHutchAnalytics.scheduleWeekSaved(
                            league.participantType,
                            nextWeek.fixtures.size
                        )
                        confirmWeekNumber = null
                        notice = "SUCCESS • WEEK ${nextWeek.weekNumber} SAVED AS DRAFT"
                    } else {
                        notice = error
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            enabled = !publishing,
            border = BorderStroke(2.dp, LeagueCommandGreen)
        ) {
            Text(
                text = if (publishing) "SAVING WEEK ${nextWeek.weekNumber}…" else "CONFIRM • SAVE WEEK ${nextWeek.weekNumber}",
                color = LeagueCommandGreen,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )
        }
        // Only disarms the confirmation and does nothing while a save is running.
        OutlinedButton(
            onClick = { if (!publishing) confirmWeekNumber = null },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !publishing,
            border = BorderStroke(1.dp, LeagueCommandMuted)
        ) {
            Text("CANCEL", color = LeagueCommandMuted, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
    } else {
        // First step: clears any earlier notice and arms the confirmation for this week only.
        OutlinedButton(
            onClick = {
                notice = null
                confirmWeekNumber = nextWeek.weekNumber
            },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            border = BorderStroke(2.dp, LeagueCommandBlue)
        ) {
            Text(
                "SAVE WEEK ${nextWeek.weekNumber} AS DRAFT",
                color = LeagueCommandBlue,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
