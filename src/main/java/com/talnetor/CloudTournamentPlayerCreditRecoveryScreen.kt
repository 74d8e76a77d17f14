/*
 * Shows a two-step Compose screen. First it lists directed tournaments from a match-control
 * repository. Once one is picked, it lists that tournament's completed matches and lets the user
 * retry player credit on one match at a time. The selected tournament id keys an effect that
 * starts and stops the completed-match subscription, so changing or clearing the selection swaps
 * the listener. A single syncingMatchId blocks every retry, the change-tournament button and the
 * on-screen back button until the coordinator's callback clears it and writes the outcome into the
 * shared message, while system back first returns to the tournament list before leaving.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

/**
 * A null selectedTournamentId puts the screen in tournament-list mode, and a non-null one puts it
 * in match-list mode; both modes share the header, the bottom message panel and the back button.
 */
@Composable
fun CloudTournamentPlayerCreditRecoveryScreen(
    onBack: () -> Unit
) {
    // remember keeps one repository instance across recompositions, so the directory effect keyed
    // on it subscribes once for as long as this composable stays in composition.
    val directoryRepository = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    // This instance is one key of the match-subscription effect, so keeping it stable means only a
    // selection change restarts that subscription.
    val recoveryRepository = remember { CloudTournamentPlayerCreditRecoveryRepository() }
    // One coordinator serves the retry button on every match card.
    val recoveryCoordinator = remember { TournamentOfficialResultRecoveryCoordinator() }
    // The directory observer callback replaces this state wholesale; it is plain remember, so
    // after recreation it starts from the default until the observer delivers again.
    var directoryState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    // The id and name are saveable, so the chosen tournament survives recreation, and the restored
    // id restarts the match subscription through the keyed effect.
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedTournamentName by rememberSaveable { mutableStateOf("") }
    // Starting with loading false means no spinner appears for match data before any tournament is
    // chosen.
    var recoveryState by remember {
        mutableStateOf(CloudTournamentPlayerCreditRecoveryState(loading = false))
    }
    // Holds the matchId of the retry in flight, or null when none is running; any non-null value
    // disables every action button on the screen.
    var syncingMatchId by remember { mutableStateOf<String?>(null) }
    // Shown in the bottom panel in both modes; it holds the prompt, a progress line, or the last
    // retry outcome.
    var message by rememberSaveable {
        mutableStateOf(
            "Choose a tournament, then verify any completed match that needs player credit."
        )
    }

    // While a tournament is selected, system back clears the selection and restores the opening
    // prompt instead of leaving; only with no selection does it call onBack.
    BackHandler {
        if (selectedTournamentId != null) {
            selectedTournamentId = null
            selectedTournamentName = ""
            // Drops the previous tournament's matches so they are not shown under the next
            // selection.
            recoveryState = CloudTournamentPlayerCreditRecoveryState(loading = false)
            message = "Choose a tournament, then verify any completed match that needs player credit."
        } else {
            onBack()
        }
    }

    // The observer returns a stop function, and onDispose calls it so the directory listener is
    // removed when the screen leaves composition.
    DisposableEffect(directoryRepository) {
        val stop = directoryRepository.observeDirectedTournaments { directoryState = it }
        onDispose { stop() }
    }

    // Keyed on the selection: each change disposes the previous subscription by calling its stop
    // function, then subscribes for the new id; with null, it only resets the match state.
    DisposableEffect(recoveryRepository, selectedTournamentId) {
        val tournamentId = selectedTournamentId
        if (tournamentId == null) {
            recoveryState = CloudTournamentPlayerCreditRecoveryState(loading = false)
            // Nothing was subscribed in this branch, so disposal has nothing to stop.
            onDispose { }
        } else {
            val stop = recoveryRepository.observeCompletedMatches(tournamentId) {
                recoveryState = it
            }
            onDispose { stop() }
        }
    }

    // Scrolling is applied before the inset and 16 dp paddings, so those paddings sit inside the
    // scrolled content and move with it.
    Surface(modifier = Modifier.fillMaxSize(), color = CreditRecoveryBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "PLAYER CREDIT RECOVERY",
                color = CreditRecoveryText,
                fontSize = 29.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "Safe retry only • never changes the final score, bracket, table, or tournament result",
                color = CreditRecoveryGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp
            )

            if (selectedTournamentId == null) {
                // The order of checks sets priority: loading wins over an error, and an error wins
                // over an empty list, so the empty notice appears only after a load that
                // succeeded.
                when {
                    directoryState.loading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = CreditRecoveryGreen
                    )

                    directoryState.errorMessage != null ->
                        CreditRecoveryMessage(directoryState.errorMessage.orEmpty(), CreditRecoveryRed)

                    directoryState.tournaments.isEmpty() ->
                        CreditRecoveryMessage("NO DIRECTED TOURNAMENTS FOUND", CreditRecoveryGold)

                    else -> directoryState.tournaments.forEach { tournament ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = CreditRecoveryPanel),
                            border = BorderStroke(1.dp, CreditRecoveryBorder)
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    tournament.name,
                                    color = CreditRecoveryText,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Black
                                )
                                // Blank venue or city parts are dropped before joining; for
                                // example, venue "Hall A", a blank city and a status named
                                // IN_PROGRESS give "Hall A • IN PROGRESS".
                                Text(
                                    listOfNotNull(
                                        tournament.venue.takeIf { it.isNotBlank() },
                                        tournament.city.takeIf { it.isNotBlank() },
                                        tournament.status.name.replace('_', ' ')
                                    ).joinToString(" • "),
                                    color = CreditRecoveryMuted,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // Choosing only stores the id and name; the keyed effect reacts to
                                // the new id and starts the match subscription.
                                Button(
                                    onClick = {
                                        selectedTournamentId = tournament.tournamentId
                                        selectedTournamentName = tournament.name
                                        message = "LOADING RECENT COMPLETE MATCHES…"
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(58.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = CreditRecoveryGreen,
                                        contentColor = Color(0xFF031108)
                                    )
                                ) { Text("CHOOSE TOURNAMENT", fontWeight = FontWeight.Black) }
                            }
                        }
                    }
                }
            } else {
                // The saved name is shown here rather than looked up again, so it stays correct
                // even if the directory list changes.
                Text(
                    selectedTournamentName,
                    color = CreditRecoveryGold,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black
                )
                // Same priority as the directory list: loading, then error, then empty, then the
                // match cards.
                when {
                    recoveryState.loading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = CreditRecoveryGreen
                    )

                    recoveryState.errorMessage != null ->
                        CreditRecoveryMessage(recoveryState.errorMessage.orEmpty(), CreditRecoveryRed)

                    recoveryState.matches.isEmpty() ->
                        CreditRecoveryMessage("NO RECENT COMPLETE MATCHES FOUND", CreditRecoveryGold)

                    else -> recoveryState.matches.forEach { match ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = CreditRecoveryPanel),
                            border = BorderStroke(1.dp, CreditRecoveryBlue)
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    "${match.matchId} • ${match.roundLabel}",
                                    color = CreditRecoveryText,
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Black
                                )
                                // Puts each player's name next to their score; for example, "Ana 3
                                // • Ben 1".
                                Text(
                                    "${match.playerOneName} ${match.playerOneScore} • ${match.playerTwoName} ${match.playerTwoScore}",
                                    color = CreditRecoveryBlue,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Returns early with no selection or when another retry is
                                // running. This guard backs up the enabled flag for a click that
                                // lands before recomposition disables the button. syncingMatchId
                                // is set before retry starts so every button locks at once. The
                                // callback clears it and stores the outcome text.
                                OutlinedButton(
                                    onClick = {
                                        val activeTournamentId = selectedTournamentId ?: return@OutlinedButton
                                        if (syncingMatchId != null) return@OutlinedButton
                                        syncingMatchId = match.matchId
                                        message = "VERIFYING PLAYER CREDIT • ${match.matchId}…"
                                        recoveryCoordinator.retry(
                                            activeTournamentId,
                                            match
                                        ) { receipt, error ->
                                            syncingMatchId = null
                                            // The contract builds the text from both the receipt
                                            // and the error; this screen does not inspect either
                                            // one itself.
                                            message = TournamentOfficialResultRecoveryContract
                                                .outcomeMessage(receipt, error)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().height(60.dp),
                                    enabled = syncingMatchId == null,
                                    shape = RoundedCornerShape(12.dp),
                                    border = BorderStroke(1.5.dp, CreditRecoveryGreen)
                                ) {
                                    // Only the card whose matchId equals syncingMatchId shows the
                                    // progress label; the other cards keep their normal label but
                                    // stay disabled.
                                    Text(
                                        if (syncingMatchId == match.matchId) "VERIFYING…" else "VERIFY / RETRY PLAYER CREDIT",
                                        color = CreditRecoveryGreen,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                        }
                    }
                }

                // Clears the selection the same way system back does, but leaves the message
                // unchanged, so the last retry outcome stays visible on the tournament list.
                OutlinedButton(
                    onClick = {
                        selectedTournamentId = null
                        selectedTournamentName = ""
                        recoveryState = CloudTournamentPlayerCreditRecoveryState(loading = false)
                    },
                    modifier = Modifier.fillMaxWidth().height(58.dp),
                    enabled = syncingMatchId == null,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, CreditRecoveryBorder)
                ) { Text("CHANGE TOURNAMENT", color = CreditRecoveryText, fontWeight = FontWeight.Bold) }
            }

            // Uses the default blue accent and sits after both modes, so it shows whichever
            // message was set last.
            CreditRecoveryMessage(message)

            // Unlike system back, this calls onBack directly even while a tournament is selected,
            // and it is disabled while a retry runs.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(60.dp),
                enabled = syncingMatchId == null,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, CreditRecoveryBorder)
            ) { Text("BACK", color = CreditRecoveryMuted, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * The accent color drives both the fill, at 7% alpha, and the border, at 70% alpha, while the text
 * color stays fixed.
 */
@Composable
private fun CreditRecoveryMessage(
    text: String,
    accent: Color = CreditRecoveryBlue
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = accent.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.70f))
    ) {
        Text(
            text,
            modifier = Modifier.padding(13.dp),
            color = CreditRecoveryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp
        )
    }
}

/**
 * These palette values are private to this file and are shared by the screen and the message
 * panel.
 */
private val CreditRecoveryBackground = Color(0xFF050806)
private val CreditRecoveryPanel = Color(0xFF101713)
private val CreditRecoveryBorder = Color(0xFF294033)
private val CreditRecoveryGreen = Color(0xFF49E58B)
private val CreditRecoveryBlue = Color(0xFF61B8FF)
private val CreditRecoveryGold = Color(0xFFFFC857)
private val CreditRecoveryRed = Color(0xFFFF5964)
private val CreditRecoveryText = Color(0xFFF5F8F6)
private val CreditRecoveryMuted = Color(0xFFA6B3AA)
