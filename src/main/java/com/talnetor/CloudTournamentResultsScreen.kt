/*
 * Shows a browsable list of directed tournaments and, after one is picked, that tournament's
 * official result with placements, payouts, the deciding match and an archive action. The
 * directory is observed for as long as the screen is composed. A second observer follows the saved
 * selection and is restarted whenever the selected id changes. Clearing the selection, either
 * through system back or the in-result back button, resets all per-tournament state and stops that
 * result observer. The private composables at the end only draw cards from the values they are
 * given.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/**
 * Palette shared by the composables in this file, written as ARGB hex literals with full alpha.
 */
private val ResultsBackground = Color(0xFF050806)
private val ResultsPanel = Color(0xFF101713)
private val ResultsBorder = Color(0xFF294033)
private val ResultsGreen = Color(0xFF49E58B)
private val ResultsGold = Color(0xFFFFC857)
private val ResultsBlue = Color(0xFF61B8FF)
private val ResultsRed = Color(0xFFFF5964)
private val ResultsText = Color(0xFFF5F8F6)
private val ResultsMuted = Color(0xFFA6B3AA)

@Composable
fun CloudTournamentResultsScreen(onBack: () -> Unit) {
    // remember keeps one instance of each repository across recompositions, so the
    // DisposableEffect keys below stay stable and observers are not torn down and restarted on
    // every recomposition.
    val matchControlRepository = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    val resultsRepository = remember { CloudTournamentResultsRepository() }
    val lifecycleRepository = remember { CloudTournamentLifecycleRepository() }

    var directoryState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    // Only the selection uses rememberSaveable, so it survives recreation while the other state
    // starts fresh and the result is loaded again by the keyed effect below.
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts with loading = false so that, with no tournament selected, the result branch never
    // shows a spinner for an idle state.
    var resultState by remember { mutableStateOf(CloudTournamentResultState(loading = false)) }
    // Guards the archive button and its click handler so a second tap cannot start another advance
    // call while one is outstanding.
    var archiving by remember { mutableStateOf(false) }
    var actionMessage by remember { mutableStateOf<String?>(null) }

    // Setting selectedTournamentId to null also changes the key of the result effect, which runs
    // the previous observer's stop callback.
    fun clearSelection() {
        selectedTournamentId = null
        resultState = CloudTournamentResultState(loading = false)
        archiving = false
        actionMessage = null
    }

    // Back works in two levels: from a selected result it returns to the list; from the list it
    // leaves the screen through onBack.
    BackHandler {
        if (selectedTournamentId != null) clearSelection() else onBack()
    }

    // The observe call returns a stop function, and onDispose calls it so the directory
    // subscription ends when the screen leaves composition.
    DisposableEffect(matchControlRepository) {
        val stop = matchControlRepository.observeDirectedTournaments { directoryState = it }
        onDispose { stop() }
    }
    // Keyed on the selected id, so switching tournaments disposes the old result subscription
    // before the new one starts. The null branch still has to return an onDispose block, so it
    // registers an empty one. The !! relies on the null check just above, because a delegated var
    // cannot be smart-cast.
    DisposableEffect(resultsRepository, selectedTournamentId) {
        if (selectedTournamentId == null) {
            resultState = CloudTournamentResultState(loading = false)
            onDispose { }
        } else {
            val stop = resultsRepository.observeResult(selectedTournamentId!!) { resultState = it }
            onDispose { stop() }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = ResultsBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("TOURNAMENT RESULTS", color = ResultsText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                "Official event finish • champion • runner-up • deciding match",
                color = ResultsGold,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )

            // With no selection the screen shows the directory; otherwise it shows the selected
            // result.
            if (selectedTournamentId == null) {
                when {
                    // Branch order matters: loading wins over an error, and an error wins over an
                    // empty list.
                    directoryState.loading -> CircularProgressIndicator(color = ResultsGreen)
                    directoryState.errorMessage != null ->
                        ResultsMessage(directoryState.errorMessage ?: "TOURNAMENT DIRECTORY UNAVAILABLE", ResultsRed)
                    // A non-empty list is sorted with final-status tournaments first, then by
                    // upper-cased name, which makes the name order case-insensitive. For example,
                    // a final "zeta" comes before a non-final "Alpha", and the non-final "alpha"
                    // and "Beta" compare as "ALPHA" before "BETA".
                    directoryState.tournaments.isEmpty() ->
                        ResultsMessage("NO DIRECTED TOURNAMENTS FOUND", ResultsGold)
                    else -> directoryState.tournaments
                        .sortedWith(compareBy<CloudDirectedTournament> { if (CloudTournamentResultsContract.isFinalStatus(it.status)) 0 else 1 }
                            .thenBy { it.name.uppercase() })
                        .forEach { tournament ->
                            val final = CloudTournamentResultsContract.isFinalStatus(tournament.status)
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(15.dp),
                                colors = CardDefaults.cardColors(containerColor = ResultsPanel),
                                border = BorderStroke(1.dp, if (final) ResultsGold else ResultsBorder)
                            ) {
                                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                    Text(tournament.name, color = ResultsText, fontSize = 20.sp, fontWeight = FontWeight.Black)
                                    // Blank venue or city values are dropped before joining. For
                                    // example, a blank venue, city "Reno" and status COMPLETE give
                                    // "Reno • COMPLETE".
                                    Text(
                                        listOfNotNull(
                                            tournament.venue.takeIf(String::isNotBlank),
                                            tournament.city.takeIf(String::isNotBlank),
                                            tournament.status.name.replace('_', ' ')
                                        ).joinToString(" • "),
                                        color = ResultsMuted,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The old actionMessage is cleared first, so an archive
                                    // message from one tournament is not shown on the next.
                                    // Setting the id then starts that tournament's result
                                    // observer.
                                    Button(
                                        onClick = { actionMessage = null; selectedTournamentId = tournament.tournamentId },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = if (final) ResultsGold else ResultsBlue,
                                            contentColor = Color(0xFF06100A)
                                        )
                                    ) {
                                        Text(
                                            if (final) "VIEW OFFICIAL RESULT" else "VIEW TOURNAMENT STATUS",
                                            fontWeight = FontWeight.Black
                                        )
                                    }
                                }
                            }
                        }
                }
            } else {
                when {
                    // The same precedence holds here: loading, then error, then a missing result.
                    resultState.loading -> CircularProgressIndicator(color = ResultsGreen)
                    resultState.errorMessage != null -> ResultsMessage(resultState.errorMessage ?: "TOURNAMENT RESULT UNAVAILABLE", ResultsRed)
                    resultState.result == null -> ResultsMessage("TOURNAMENT RESULT UNAVAILABLE", ResultsRed)
                    else -> {
                        // The branch above has already ruled out null, so this elvis only exists
                        // because delegated state cannot be smart-cast.
                        val tournamentResult = resultState.result ?: return@Column
                        // A non-null finalResultError stops rendering after the header and the
                        // message. No placements, payouts or archive controls are shown in that
                        // case. The message is gold for a final status and blue otherwise.
                        val resultError = CloudTournamentResultsContract.finalResultError(tournamentResult)
                        ResultsHeaderCard(tournamentResult)
                        if (resultError != null) {
                            ResultsMessage(
                                resultError,
                                if (CloudTournamentResultsContract.isFinalStatus(tournamentResult.status)) ResultsGold else ResultsBlue
                            )
                        } else {
                            // Payouts are calculated only when there is no payout error and the
                            // prize pool is positive. associateBy keys them by place, so a place
                            // with no entry becomes null and its card omits the payout line. If
                            // two entries share a place, the later entry wins.
                            val payoutError = CloudTournamentResultsContract.payoutResultError(tournamentResult)
                            val displayedPayouts = if (payoutError == null && tournamentResult.prizePoolCents > 0L) {
                                CloudTournamentPayoutContract.calculate(
                                    CloudTournamentPayoutInput(
                                        tournamentResult.prizePoolCents,
                                        tournamentResult.payoutPercentages
                                    )
                                ).associateBy { it.place }
                            } else emptyMap()
                            // With a zero prize pool there is no pool banner and only the top two
                            // placements below; the payout map is also empty, so no amounts
                            // appear.
                            if (tournamentResult.prizePoolCents > 0L) {
                                ResultsMessage(
                                    "OFFICIAL PRIZE POOL • ${CloudTournamentPayoutContract.dollars(tournamentResult.prizePoolCents)}",
                                    ResultsGold
                                )
                            }
                            ResultsPlacementCard(
                                "1ST PLACE",
                                tournamentResult.championDisplayName.orEmpty(),
                                tournamentResult.championEntrantId.orEmpty(),
                                ResultsGold,
                                displayedPayouts[1]
                            )
                            ResultsPlacementCard(
                                "2ND PLACE",
                                tournamentResult.runnerUpDisplayName.orEmpty(),
                                tournamentResult.runnerUpEntrantId.orEmpty(),
                                ResultsBlue,
                                displayedPayouts[2]
                            )
                            // Third and fourth place are shown only when a prize pool exists.
                            if (tournamentResult.prizePoolCents > 0L) {
                                ResultsPlacementCard(
                                    "3RD PLACE",
                                    tournamentResult.thirdPlaceDisplayName.orEmpty(),
                                    tournamentResult.thirdPlaceEntrantId.orEmpty(),
                                    ResultsGreen,
                                    displayedPayouts[3]
                                )
                                ResultsPlacementCard(
                                    "4TH PLACE",
                                    tournamentResult.fourthPlaceDisplayName.orEmpty(),
                                    tournamentResult.fourthPlaceEntrantId.orEmpty(),
                                    ResultsMuted,
                                    displayedPayouts[4]
                                )
                            }
                            // When the payout data fails its check, the placements above still
                            // render but without amounts, because displayedPayouts is empty, and
                            // the error is shown after them.
                            if (payoutError != null) ResultsMessage(payoutError, ResultsRed)
                            // A null or blank match id reads "NOT RECORDED". The completion time
                            // is added on a second line only when completedAtMillis is non-null.
                            ResultsMessage(
                                "DECIDING MATCH: ${tournamentResult.completionMatchId?.takeIf(String::isNotBlank) ?: "NOT RECORDED"}" +
                                    tournamentResult.completedAtMillis?.let { "\nCOMPLETED: ${formatCompletedAt(it)}" }.orEmpty(),
                                ResultsGreen
                            )
                            // Only a COMPLETE result offers archiving, and ARCHIVED shows a fixed
                            // notice. Every other status shows neither.
                            if (tournamentResult.status == CloudTournamentStatus.COMPLETE) {
                                Button(
                                    onClick = {
                                        if (!archiving) {
                                            // The flag is set before the asynchronous call, and it
                                            // is cleared only in the callback, whether the call
                                            // succeeded or failed.
                                            archiving = true
                                            actionMessage = null
                                            // The request names both the expected current status
                                            // and the target status. A null error in the callback
                                            // means success and shows the preserved-result
                                            // message; otherwise the error text is shown.
                                            lifecycleRepository.advance(
                                                tournamentResult.tournamentId,
                                                CloudTournamentStatus.COMPLETE,
                                                CloudTournamentStatus.ARCHIVED
                                            ) { error ->
                                                archiving = false
                                                actionMessage = error ?: "TOURNAMENT ARCHIVED • OFFICIAL RESULT PRESERVED"
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                                    enabled = !archiving && CloudTournamentResultsContract.canArchive(tournamentResult),
                                    colors = ButtonDefaults.buttonColors(containerColor = ResultsGreen, contentColor = Color(0xFF06100A))
                                ) { Text(if (archiving) "ARCHIVING…" else "ARCHIVE TOURNAMENT", fontSize = 17.sp, fontWeight = FontWeight.Black) }
                            } else if (tournamentResult.status == CloudTournamentStatus.ARCHIVED) {
                                ResultsMessage("ARCHIVED • OFFICIAL RESULT PRESERVED", ResultsGreen)
                            }
                        }
                        // Rendered in both the error and normal paths. A message is green only if
                        // it contains "ARCHIVED" and not "FAILED". For example, the success text
                        // is green, while a text such as "ARCHIVE FAILED" lacks "ARCHIVED" and is
                        // gold.
                        actionMessage?.let { ResultsMessage(it, if (it.contains("ARCHIVED") && !it.contains("FAILED")) ResultsGreen else ResultsGold) }
                        OutlinedButton(
                            onClick = { clearSelection() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                            border = BorderStroke(1.dp, ResultsBorder)
                        ) { Text("BACK TO TOURNAMENTS") }
                    }
                }
            }

            // This button always calls onBack, even with a tournament selected, unlike the system
            // back handler, which first clears the selection.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                border = BorderStroke(1.dp, ResultsBorder)
            ) { Text("BACK") }
        }
    }
}

/**
 * Draws the tournament's name, its non-blank venue and city, and its status with underscores
 * replaced by spaces. The border and status text are green for a final status and blue otherwise.
 */
@Composable
private fun ResultsHeaderCard(result: CloudTournamentResult) {
    val final = CloudTournamentResultsContract.isFinalStatus(result.status)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ResultsPanel),
        border = BorderStroke(1.5.dp, if (final) ResultsGreen else ResultsBlue)
    ) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(result.name, color = ResultsText, fontSize = 23.sp, fontWeight = FontWeight.Black)
            Text(listOfNotNull(result.venue.takeIf(String::isNotBlank), result.city.takeIf(String::isNotBlank)).joinToString(" • "), color = ResultsMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                result.status.name.replace('_', ' '),
                color = if (final) ResultsGreen else ResultsBlue,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Draws one placement with its label, name and entrant id in the accent color. When a payout is
 * given, it adds a line such as "percentage% • dollars", using
 * CloudTournamentPayoutContract.dollars for the amount. Empty strings passed for a missing entrant
 * show as blank lines rather than hiding the card.
 */
@Composable
private fun ResultsPlacementCard(
    label: String,
    name: String,
    entrantId: String,
    accent: Color,
    payout: CloudTournamentPayoutPlace? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ResultsPanel),
        border = BorderStroke(1.5.dp, accent)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(label, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(name, color = ResultsText, fontSize = 27.sp, fontWeight = FontWeight.Black)
            Text(entrantId, color = ResultsMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            payout?.let {
                Text(
                    "${it.percentage}% • ${CloudTournamentPayoutContract.dollars(it.amountCents)}",
                    color = accent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Draws a single bordered notice card, used for loading errors, empty states, the prize pool
 * banner and action feedback; only the border takes the accent color.
 */
@Composable
private fun ResultsMessage(message: String, accent: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = ResultsPanel),
        border = BorderStroke(1.dp, accent)
    ) { Text(message, modifier = Modifier.padding(14.dp), color = ResultsText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp) }
}

/**
 * Treats the value as milliseconds since the epoch and formats it with a medium date and short
 * time. It uses the default locale and time zone, and a new formatter is created on every call.
 */
private fun formatCompletedAt(value: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(value))
