/*
 * Shows a roster-lock screen with two views, chosen by whether `selectedTournamentId` is null: a
 * live list of directed tournaments, or the detail of one picked tournament. The directory
 * subscription runs for the whole screen. A second subscription follows the current selection and
 * feeds `tournamentState`. `CloudTournamentLifecycleContract.evaluateRosterLock` reads that state
 * to decide whether the lock button is enabled. Pressing it calls `lockRosterWithPlacement`, and
 * `advancing` freezes all navigation until the callback returns. A shared `message` string reports
 * progress, success or the repository error in a status card below either view.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlin.text.contains
import kotlin.text.replace

/**
 * File-private palette shared by the screen and `LockMessage`; only `LockMuted` is `internal`, so
 * it alone is visible elsewhere in the module.
 */
private val LockBackground = Color(0xFF050806)

private val LockPanel = Color(0xFF101713)

private val LockBorder = Color(0xFF294033)

private val LockGreen = Color(0xFF49E58B)

private val LockGold = Color(0xFFFFC857)

private val LockRed = Color(0xFFFF5964)

private val LockText = Color(0xFFF5F8F6)

internal val LockMuted = Color(0xFFA6B3AA)

@Composable
fun CloudTournamentRosterLockScreen(onBack: () -> Unit) {
    // `remember` keeps one instance of each repository across recompositions, so the
    // `DisposableEffect`s keyed on them are not restarted by ordinary redraws.
    val repository = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    val tournamentRepository = remember { CloudTournamentRepository() }
    val lifecycleRepository = remember { CloudTournamentLifecycleRepository() }
    // Plain `remember`, not saveable: after recreation the directory is rebuilt from the
    // subscription instead of being restored.
    var directoryState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    // Saveable, so a picked tournament survives recreation; null means the list view is shown.
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var tournamentState by remember { mutableStateOf(CloudTournamentState()) }
    // True from the start of a lock request until its callback runs; while true, the lock,
    // choose-different and back buttons are disabled and system back does nothing.
    var advancing by remember { mutableStateOf(false) }
    var message by rememberSaveable {
        mutableStateOf("Choose the tournament whose registration roster is ready to lock.")
    }
    // The handler is always enabled, so it consumes every back press. From the detail view the
    // first press returns to the list and a second leaves the screen; during `advancing` the press
    // is swallowed.
    BackHandler {
        if (selectedTournamentId != null && !advancing) {
            selectedTournamentId = null
            tournamentState = CloudTournamentState()
            message = "Choose the tournament whose registration roster is ready to lock."
        } else if (!advancing) {
            onBack()
        }
    }

    // The value returned by `observeDirectedTournaments` is the unsubscribe function, called when
    // the screen leaves composition.
    DisposableEffect(repository) {
        val stop = repository.observeDirectedTournaments { directoryState = it }
        onDispose { stop() }
    }
    // Keyed on the selection, so picking or clearing a tournament disposes the previous observer
    // before this block runs again. The null branch still needs an `onDispose` because the effect
    // must return one.
    DisposableEffect(tournamentRepository, selectedTournamentId) {
        val tournamentId = selectedTournamentId
        if (tournamentId == null) {
            tournamentState = CloudTournamentState()
            onDispose { }
        } else {
            // Marking loading first makes the detail view show a spinner until the first update
            // arrives, rather than stale or empty data.
            tournamentState = CloudTournamentState(loading = true)
            val stop = tournamentRepository.observeTournament(tournamentId) {
                tournamentState = it
            }
            onDispose { stop() }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LockBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("ROSTER LOCK", color = LockText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                "CLOSE REGISTRATION • START CHECK-IN",
                color = LockGold,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "This is the tournament-day boundary. After the roster is locked, Tournament Roster stops accepting players and Tournament Launch becomes the check-in and format-launch step.",
                color = LockMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            )
            // Copied to a local `val` because a delegated `var` cannot be smart-cast; this lets
            // the `when` pass it as a non-null `String`.
            val errorMessage = directoryState.errorMessage
            if (selectedTournamentId == null) {
                // The first matching branch wins: loading hides any error, and an error hides the
                // empty-list notice.
                when {
                    directoryState.loading -> CircularProgressIndicator(color = LockGreen)
                    errorMessage != null -> LockMessage(errorMessage, LockRed)
                    directoryState.tournaments.isEmpty() -> LockMessage(
                        "NO DIRECTED TOURNAMENTS FOUND",
                        LockGold,
                    )
                    else -> directoryState.tournaments.forEach { tournament ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(15.dp),
                            colors = CardDefaults.cardColors(containerColor = LockPanel),
                            border = BorderStroke(1.dp, LockBorder),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(
                                    tournament.name,
                                    color = LockText,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                // Blank venue or city parts are dropped before joining. For
                                // example, venue "Hall A", a blank city and a status named
                                // `REGISTRATION_OPEN` render as "Hall A • REGISTRATION OPEN".
                                Text(
                                    listOfNotNull(
                                        tournament.venue.takeIf { it.isNotBlank() },
                                        tournament.city.takeIf { it.isNotBlank() },
                                        tournament.status.name.replace('_', ' '),
                                    ).joinToString(" • "),
                                    color = LockMuted,
                                    fontSize = 14.sp,
                                )
                                // Setting the id restarts the effect above, which starts observing
                                // this tournament. `Locale.ROOT` keeps upper-casing the same on
                                // every device locale.
                                Button(
                                    onClick = {
                                        selectedTournamentId = tournament.tournamentId
                                        message = "VERIFYING ${tournament.name.uppercase(Locale.ROOT)}…"
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 56.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = LockGreen,
                                        contentColor = Color(0xFF031108),
                                    ),
                                ) { Text("OPEN") }
                            }
                        }
                    }
                }
            } else {
                val tournament = tournamentState.tournament
                // Recomputed on every recomposition from the latest snapshot, so readiness follows
                // live changes to the entrants or the tournament.
                val readiness = CloudTournamentLifecycleContract.evaluateRosterLock(tournamentState)
                // While loading, only the spinner is composed, so the lock button cannot be
                // pressed on incomplete data.
                if (tournamentState.loading) {
                    CircularProgressIndicator(color = LockGreen)
                } else {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = LockPanel),
                        border = BorderStroke(
                            1.dp,
                            if (readiness.canLockRoster) LockGreen else LockGold,
                        ),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The tournament can still be null after loading finishes, so the
                            // title and status fall back to fixed text.
                            Text(
                                tournament?.name ?: "TOURNAMENT",
                                color = LockText,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Text(
                                "${tournamentState.entrants.size} PLAYERS • " +
                                    (tournament?.status?.name?.replace('_', ' ') ?: "UNKNOWN STATUS"),
                                color = LockMuted,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                readiness.message,
                                color = if (readiness.canLockRoster) LockGreen else LockGold,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black,
                            )
                            // The placement line appears only when a tournament object exists.
                            tournament?.let {
                                Text(
                                    "BRACKET PLACEMENT • " +
                                        TournamentBracketPlacementContract.option(
                                            it.bracketPlacementMode,
                                        ).label.uppercase(Locale.ROOT),
                                    color = LockMuted,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    // The click re-checks readiness and `advancing` even though `enabled` covers
                    // both, so a second tap that lands before the disabled state recomposes is
                    // ignored. The entrants list is captured at click time as `expectedEntrants`.
                    Button(
                        onClick = {
                            val tournamentId = selectedTournamentId ?: return@Button
                            if (readiness.canLockRoster && !advancing) {
                                advancing = true
                                message = "LOCKING ROSTER • CLOSING REGISTRATION…"
                                // Without a tournament, placement falls back to
                                // `REGISTRATION_ORDER`; the success message below uses the same
                                // fallback, so it names the mode that was sent.
                                lifecycleRepository.lockRosterWithPlacement(
                                    tournamentId = tournamentId,
                                    expectedEntrants = tournamentState.entrants,
                                    placementMode = tournament?.bracketPlacementMode
                                        ?: TournamentBracketPlacementMode.REGISTRATION_ORDER,
                                ) { error ->
                                    advancing = false
                                    // A null error is treated as success, and any non-null string
                                    // is shown as-is. `advancing` is cleared in both cases, which
                                    // re-enables navigation.
                                    message = error ?: "ROSTER LOCKED • " +
                                        TournamentBracketPlacementContract.option(
                                            tournament?.bracketPlacementMode
                                                ?: TournamentBracketPlacementMode.REGISTRATION_ORDER,
                                        ).label.uppercase(Locale.ROOT) +
                                        " • CHECK-IN IS OPEN"
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp),
                        enabled = readiness.canLockRoster && !advancing,
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LockGold,
                            contentColor = Color(0xFF171000),
                        ),
                    ) {
                        Text(
                            if (advancing) "LOCKING…" else "LOCK ROSTER & START CHECK-IN",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    // Performs the same reset as the back handler, returning to the list and
                    // stopping the tournament observer.
                    OutlinedButton(
                        onClick = {
                            selectedTournamentId = null
                            tournamentState = CloudTournamentState()
                            message = "Choose the tournament whose registration roster is ready to lock."
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 58.dp),
                        enabled = !advancing,
                        border = BorderStroke(1.dp, LockBorder),
                    ) { Text("CHOOSE DIFFERENT TOURNAMENT", fontWeight = FontWeight.Bold) }
                }
            }
            // The accent is picked by case-sensitive substring matching, so an error string
            // without "FAILED" or "ERROR" in upper case still shows a green border. "ROSTER LOCKED
            // • … • CHECK-IN IS OPEN" shows green.
            LockMessage(
                message,
                if (message.contains("FAILED") || message.contains("ERROR")) {
                    LockRed
                } else {
                    LockGreen
                },
            )
            // Calls `onBack` directly, skipping the return-to-list step that system back takes
            // from the detail view.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                enabled = !advancing,
                border = BorderStroke(1.dp, LockBorder),
            ) { Text("BACK TO LOCKED-TOURNAMENT CONTROLS", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Renders a full-width status card; `accent` colours only the border, while the text always uses
 * `LockText`.
 */
@Composable
private fun LockMessage(message: String, accent: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = LockPanel),
        border = BorderStroke(1.dp, accent),
    ) {
        Text(
            message,
            modifier = Modifier.padding(14.dp),
            color = LockText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
    }
}
