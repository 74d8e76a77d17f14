/*
 * Director screen that checks in a tournament's roster, publishes its bracket and moves the event
 * from CHECK_IN to LIVE. It first lists directed tournaments from one listener. Choosing a
 * tournament starts a second listener for that tournament, keyed on the saved selection. The
 * launch contract evaluates the live state on every recomposition to get counts, blockers and
 * whether a bracket may be built. The launch chain publishes the bracket with the publisher that
 * matches the format, and only after a plan comes back does it advance the lifecycle; `writing`
 * stays true across both writes.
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

/**
 * Opaque ARGB colours used only on this screen: the background, green for checked-in players, gold
 * for headings and results, red for errors and blockers, and two text shades.
 */
private val LaunchBackground = Color(0xFF050806)
private val LaunchGreen = Color(0xFF49E58B)
private val LaunchGold = Color(0xFFFFC857)
private val LaunchRed = Color(0xFFFF5964)
private val LaunchText = Color(0xFFF5F8F6)
private val LaunchMuted = Color(0xFFA6B3AA)

/**
 * Tournament launch (up to 64 players): check the locked roster in, build and publish the bracket,
 * then move the event to LIVE so My Match receives the opening assignments.
 */
@Composable
fun CloudTournamentFirstEventLaunchScreen(onBackHome: () -> Unit) {
    // Asks the directory to include tournaments that are not LIVE. Launch works on events that are
    // still in CHECK_IN.
    val directoryRepository = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    val tournamentRepository = remember { CloudTournamentRepository() }
    val checkInRepository = remember { CloudTournamentCheckInRepository() }
    val doubleEliminationPublisher = remember { CloudTournamentBracketPublishRepository() }
    val singleEliminationPublisher = remember { CloudSingleEliminationBracketPublishRepository() }
    val lifecycleRepository = remember { CloudTournamentLifecycleRepository() }
    var directoryState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    // Saved across configuration changes, so a rotation keeps the open tournament. The tournament
    // state itself is refilled by its listener.
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var tournamentState by remember { mutableStateOf(CloudTournamentState(loading = false)) }
    var writing by remember { mutableStateOf(false) }
    // Saveable, so the last result line survives a rotation even while a write callback is still
    // pending.
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    // System back steps from a tournament's detail to the list first, and only leaves the screen
    // from the list.
    BackHandler {
        if (selectedTournamentId == null) onBackHome() else selectedTournamentId = null
    }

    // The directory listener lives as long as the screen. Its removal function runs on dispose.
    DisposableEffect(directoryRepository) {
        val remove = directoryRepository.observeDirectedTournaments { directoryState = it }
        onDispose { remove() }
    }
    // Keyed on the selection, so switching tournaments removes the old listener before the new one
    // starts. With no selection, the state is reset so the last tournament's entrants can't
    // reappear.
    DisposableEffect(tournamentRepository, selectedTournamentId) {
        val tournamentId = selectedTournamentId
        if (tournamentId == null) {
            tournamentState = CloudTournamentState(loading = false)
            onDispose { }
        } else {
            val remove = tournamentRepository.observeTournament(tournamentId) { tournamentState = it }
            onDispose { remove() }
        }
    }

    // Runs only after a bracket plan exists. `writing` is cleared here, not at publish time, so
    // the buttons stay disabled until the lifecycle write finishes. A failure still reports that
    // the bracket is already published.
    fun goLive(tournamentId: String, matchCount: Int) {
        lifecycleRepository.advance(tournamentId, CloudTournamentStatus.CHECK_IN, CloudTournamentStatus.LIVE) { error ->
            writing = false
            message = error?.let { "BRACKET PUBLISHED • EVENT NOT LIVE • $it" }
                ?: "EVENT IS LIVE • $matchCount MATCHES • OPENING MATCHES SENT TO MY MATCH"
        }
    }

    // Chooses a publisher by format. SINGLE_ELIMINATION uses the single-elimination publisher, and
    // every other format uses the power-of-two double-elimination publisher. A null plan stops the
    // chain with the error or a fallback text, and the event is not advanced.
    fun launch(tournamentId: String, tournament: CloudTournamentSummary, entrants: List<CloudTournamentEntrant>) {
        writing = true
        message = "BUILDING BRACKET…"
        // Progress updates are ignored. The screen shows BUILDING BRACKET… until the final result
        // arrives.
        val onProgress: (CloudTournamentBracketPublishProgress) -> Unit = { }
        if (tournament.format == CloudTournamentFormat.SINGLE_ELIMINATION) {
            singleEliminationPublisher.publish(tournamentId, entrants, tournament.defaultRaceTo, tournament.tableCount, onProgress) { plan, error ->
                if (plan == null) {
                    writing = false
                    message = error ?: "BRACKET COULD NOT BE PUBLISHED"
                } else {
                    goLive(tournamentId, plan.matches.size)
                }
            }
        } else {
            doubleEliminationPublisher.publishPowerOfTwoDoubleElimination(tournamentId, entrants, tournament.defaultRaceTo, tournament.tableCount, onProgress) { plan, error ->
                if (plan == null) {
                    writing = false
                    message = error ?: "BRACKET COULD NOT BE PUBLISHED"
                } else {
                    goLive(tournamentId, plan.matches.size)
                }
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = LaunchBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("TOURNAMENT LAUNCH", color = LaunchText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text("Check players in, build the bracket and go live. Up to 64 players.", color = LaunchMuted, fontSize = 16.sp)
            // Local copy of the delegated property, so the branches below see one stable, non-null
            // value.
            val tournamentId = selectedTournamentId
            if (tournamentId == null) {
                when {
                    directoryState.loading -> Text("Loading tournaments…", color = LaunchMuted)
                    directoryState.errorMessage != null -> Text(directoryState.errorMessage.orEmpty(), color = LaunchRed)
                    directoryState.tournaments.isEmpty() -> Text("No directed tournaments found.", color = LaunchGold)
                    else -> directoryState.tournaments.forEach { tournament ->
                        Text(
                            tournament.name + " • " + tournament.status.name.replace('_', ' '),
                            color = LaunchText,
                            fontWeight = FontWeight.Bold
                        )
                        // Clears the previous tournament's result before opening another.
                        Button(
                            onClick = { message = null; selectedTournamentId = tournament.tournamentId },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("OPEN ${tournament.name.uppercase()}") }
                    }
                }
            } else {
                val tournament = tournamentState.tournament
                // Recomputed from the listener's state on every recomposition, so the counts and
                // the build button follow check-ins as they arrive.
                val readiness = CloudTournamentFirstEventLaunchContract.evaluate(tournamentState)
                Text(tournament?.name?.uppercase().orEmpty(), color = LaunchGold, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(
                    "${readiness.checkedInCount}/${readiness.entrantCount} CHECKED IN • ${readiness.projectedMatchCount} MATCHES • ${readiness.openingReadyMatchCount} OPENING TABLE MATCHES",
                    color = LaunchText,
                    fontWeight = FontWeight.Bold
                )
                readiness.blockers.forEach { Text(it, color = LaunchRed, fontWeight = FontWeight.Bold) }
                // Sorted with FirstEventWorkspaceSeedComparator. An entrant without a seed is
                // shown as "-".
                tournamentState.entrants.sortedWith(FirstEventWorkspaceSeedComparator()).forEach { entrant ->
                    Text(
                        "SEED ${entrant.seed ?: "-"} • ${entrant.displayName} • ${if (entrant.checkedIn) "CHECKED IN" else "NOT CHECKED IN"}",
                        color = if (entrant.checkedIn) LaunchGreen else LaunchText
                    )
                    // Offered only for entrants who are not checked in while the event is in
                    // CHECK_IN. The entrant's status shown here changes only when the tournament
                    // listener delivers new state.
                    if (!entrant.checkedIn && tournament?.status == CloudTournamentStatus.CHECK_IN) {
                        OutlinedButton(
                            onClick = {
                                writing = true
                                checkInRepository.checkIn(tournamentId, entrant.entrantId) { error ->
                                    writing = false
                                    message = error ?: "CHECKED IN • ${entrant.displayName.uppercase()}"
                                }
                            },
                            enabled = !writing,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("CHECK IN ${entrant.displayName.uppercase()}") }
                    }
                }
                // Passes every entrant in the state, not only those checked in. A null tournament
                // makes the click do nothing.
                Button(
                    onClick = { if (tournament != null) launch(tournamentId, tournament, tournamentState.entrants) },
                    enabled = !writing && readiness.canBuildBracket,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("BUILD BRACKET & GO LIVE", fontWeight = FontWeight.Black) }
                // Disabled while a write is pending, so the selection and its listener stay in
                // place until the callback lands.
                OutlinedButton(
                    onClick = { selectedTournamentId = null },
                    enabled = !writing,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("CHOOSE DIFFERENT TOURNAMENT") }
            }
            // Shared by both views, so a write result stays visible after moving between the list
            // and a tournament.
            message?.let { Text(it, color = LaunchGold, fontWeight = FontWeight.Bold) }
            // Unlike system back, this always leaves the screen, even with a tournament open.
            OutlinedButton(onClick = onBackHome, modifier = Modifier.fillMaxWidth()) {
                Text("BACK TO TOURNAMENTS", fontWeight = FontWeight.Black)
            }
        }
    }
}
