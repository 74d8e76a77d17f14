/*
 * Lets a director record a no-show or forfeit for an unfinished match. The screen moves through
 * three views held in state. The first is a tournament list fed by the directory listener, the
 * second is the open matches of the selected tournament fed by a per-tournament listener, and the
 * third is a confirm view for the pending choice. Confirming sends the choice and the note to
 * finalize, whose callback clears writing and then either resets the choice and note or shows the
 * error. Back leaves these views in reverse order before leaving the screen.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val AdministrativeBackground = Color(0xFF050806)
private val AdministrativeGold = Color(0xFFFFC857)
private val AdministrativeRed = Color(0xFFFF5964)
private val AdministrativeText = Color(0xFFF5F8F6)
private val AdministrativeMuted = Color(0xFFA6B3AA)

/**
 * No-show / forfeit desk: pick the player who loses an unplayed or abandoned match, confirm, and the
 * match is finalized administratively with its note; actual scores are kept.
 */
@Composable
fun CloudTournamentAdministrativeResultScreen(onBackHome: () -> Unit) {
    // Each repository is created once per composition and also keys an effect, so its listener
    // does not restart on recomposition.
    val directoryRepository = remember { CloudTournamentMatchControlRepository() }
    val tournamentRepository = remember { CloudTournamentRepository() }
    val administrativeRepository = remember { CloudTournamentAdministrativeResultRepository() }
    var directoryState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var tournamentState by remember { mutableStateOf(CloudTournamentState(loading = false)) }
    // The match, result type and tapped slot waiting for confirmation; it is null when no confirm
    // view is shown.
    var pending by remember { mutableStateOf<PendingAdministrativeResult?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    // True while finalize runs. It disables the confirm, cancel and result buttons, so a second
    // request cannot start.
    var writing by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    // Back first drops a pending choice, then closes the open tournament, and only goes home from
    // the list.
    BackHandler {
        when {
            pending != null -> pending = null
            selectedTournamentId != null -> selectedTournamentId = null
            else -> onBackHome()
        }
    }

    // The directory listener's remover is passed to composeDisposalToken, and the effect returns
    // that result for disposal.
    DisposableEffect(directoryRepository) {
        val remove = directoryRepository.observeDirectedTournaments { directoryState = it }
        composeDisposalToken(remove)
    }
    // This effect restarts whenever the selection changes, which disposes the previous
    // tournament's effect. With no selection, the state is reset to an empty, non-loading one.
    DisposableEffect(tournamentRepository, selectedTournamentId) {
        val tournamentId = selectedTournamentId
        if (tournamentId == null) {
            tournamentState = CloudTournamentState(loading = false)
            CloudTournamentAdministrativeResultEmptyDisposeEffect
        } else {
            val remove = tournamentRepository.observeTournament(tournamentId) { tournamentState = it }
            CloudTournamentAdministrativeResultDisposeEffectWithCallback(remove)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = AdministrativeBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("NO-SHOW / FORFEIT DESK", color = AdministrativeText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                "Pick the player who did not play. The opponent advances; the result counts for no rating or capsule.",
                color = AdministrativeMuted,
                fontSize = 16.sp
            )
            val tournamentId = selectedTournamentId
            val pendingResult = pending
            // The match is looked up by id in the live list, so the confirm view shows current
            // names. If the match is not in the list, the screen falls back to the match list.
            val pendingMatch = tournamentState.matches.firstOrNull { it.matchId == pendingResult?.matchId }
            when {
                tournamentId == null -> when {
                    directoryState.loading -> Text("Loading tournaments…", color = AdministrativeMuted)
                    directoryState.errorMessage != null -> Text(directoryState.errorMessage.orEmpty(), color = AdministrativeRed)
                    else -> directoryState.tournaments.forEach { tournament ->
                        Button(
                            onClick = { message = null; selectedTournamentId = tournament.tournamentId },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("OPEN ${tournament.name.uppercase()}") }
                    }
                }
                // Reached only with a tournament open, because the first branch catches a missing
                // selection.
                pendingResult != null && pendingMatch != null -> {
                    // The loser's and winner's names come from the pending choice's losingSlot and
                    // winningSlot.
                    val loserName = if (pendingResult.losingSlot == CloudTournamentMatchSlot.PLAYER_ONE) pendingMatch.playerOneName else pendingMatch.playerTwoName
                    val winnerName = if (pendingResult.winningSlot == CloudTournamentMatchSlot.PLAYER_ONE) pendingMatch.playerOneName else pendingMatch.playerTwoName
                    Text(
                        "${CloudTournamentAdministrativeResultContract.displayLabel(pendingResult.type)} • ${loserName.uppercase()} LOSES • ${winnerName.uppercase()} ADVANCES",
                        color = AdministrativeGold,
                        fontWeight = FontWeight.Black
                    )
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = { Text("Director note") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The callback captures this match and winnerName as they were at the tap, so
                    // the success message names them even if the live data changes in the
                    // meantime.
                    Button(
                        onClick = {
                            writing = true
                            message = "FINALIZING ${pendingMatch.matchId}…"
                            administrativeRepository.finalize(
                                tournamentId,
                                pendingMatch,
                                CloudTournamentAdministrativeResultRequest(pendingResult.type, pendingResult.winningSlot, note)
                            ) { error ->
                                writing = false
                                // Success clears the choice and the note, while an error keeps
                                // both so the director can try again.
                                if (error == null) {
                                    pending = null
                                    note = ""
                                    message = "${pendingMatch.matchId} FINALIZED • ${CloudTournamentAdministrativeResultContract.displayLabel(pendingResult.type)} • ${winnerName.uppercase()} ADVANCES"
                                } else {
                                    message = error
                                }
                            }
                        },
                        enabled = !writing,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("CONFIRM RESULT", fontWeight = FontWeight.Black) }
                    // Cancelling keeps the typed note for the next choice.
                    OutlinedButton(onClick = { pending = null }, enabled = !writing, modifier = Modifier.fillMaxWidth()) {
                        Text("CANCEL")
                    }
                }
                else -> {
                    Text(tournamentState.tournament?.name?.uppercase().orEmpty(), color = AdministrativeGold, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    // Only unfinished matches that have both entrant ids set are listed, so a
                    // match still missing a player cannot get an administrative result here.
                    tournamentState.matches
                        .filter { it.status != CloudTournamentMatchStatus.COMPLETE && !it.playerOneEntrantId.isNullOrBlank() && !it.playerTwoEntrantId.isNullOrBlank() }
                        .forEach { match ->
                            Text(
                                "${match.matchId} • ${match.playerOneName} vs ${match.playerTwoName} • ${match.status.name}",
                                color = AdministrativeText,
                                fontWeight = FontWeight.Bold
                            )
                            // Each match gets one button for every result type and player, which
                            // makes two buttons per type. The tapped slot goes into the pending
                            // choice.
                            CloudTournamentAdministrativeResultType.entries.forEach { type ->
                                listOf(
                                    CloudTournamentMatchSlot.PLAYER_ONE to match.playerOneName,
                                    CloudTournamentMatchSlot.PLAYER_TWO to match.playerTwoName
                                ).forEach { (slot, name) ->
                                    OutlinedButton(
                                        onClick = { message = null; pending = PendingAdministrativeResult(match.matchId, type, slot) },
                                        enabled = !writing,
                                        modifier = Modifier.fillMaxWidth()
                                    ) { Text("${CloudTournamentAdministrativeResultContract.displayLabel(type)} • ${name.uppercase()}") }
                                }
                            }
                        }
                    // Clearing the selection also ends that tournament's listener through the
                    // effect above.
                    OutlinedButton(onClick = { selectedTournamentId = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("CHOOSE DIFFERENT TOURNAMENT")
                    }
                }
            }
            message?.let { Text(it, color = AdministrativeGold, fontWeight = FontWeight.Bold) }
            OutlinedButton(onClick = onBackHome, modifier = Modifier.fillMaxWidth()) {
                Text("BACK TO TOURNAMENTS", fontWeight = FontWeight.Black)
            }
        }
    }
}
