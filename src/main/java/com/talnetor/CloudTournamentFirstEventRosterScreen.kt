/*
 * Lets a tournament director open one of their directed tournaments and add players found in the
 * player search to its roster, each at the seed the registration contract offers. A live directory
 * listener fills the tournament picker. Choosing a tournament sets selectedId, which starts a
 * listener for that tournament and runs an empty search. Each search result is checked by
 * CloudTournamentRegistrationContract.evaluate against the current tournament and entrants, and
 * its button calls registerNewEntrant. While a write is in flight, writingPlayerId is set; it
 * blocks back navigation, searches and further registrations until the write's callback clears it.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Director-only roster management with server-enforced seat and seed safety. */
@Composable
fun CloudTournamentFirstEventRosterScreen(onBack: () -> Unit) {
    val directory = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    val tournaments = remember { CloudTournamentRepository() }
    val registration = remember { CloudTournamentRegistrationRepository() }
    val playerSearch = remember { CloudPlayerSearchRepository() }
    // Filled only by the observeDirectedTournaments listener below, and read only by the picker
    // while no tournament is selected.
    var directorySnapshot by remember { mutableStateOf(CloudDirectedTournamentState()) }
    var tournamentSnapshot by remember { mutableStateOf(CloudTournamentState()) }
    // Survives configuration changes, unlike the snapshots around it, which are plain remember
    // state and are rebuilt by the effects keyed on this id.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var search by rememberSaveable { mutableStateOf("") }
    var players by remember { mutableStateOf(CloudDirectoryState()) }
    // Holds the player id whose registration is being written, or null when idle. It is the
    // screen's single lock: one registration at a time, and no search, back or tournament switch
    // until the callback runs.
    var writingPlayerId by remember { mutableStateOf<String?>(null) }
    // Saved across configuration changes so the last status or error stays visible. Its text also
    // picks the status card colour; see the keyword check near the end.
    var message by rememberSaveable {
        mutableStateOf("Choose a tournament, then add registered BilliardHutch players to its roster.")
    }

    // Back first leaves the open roster, then the screen; it is swallowed while a registration is in flight.
    BackHandler {
        // This reset matches the CHOOSE ANOTHER TOURNAMENT button exactly. Change both together,
        // or back and the button will leave different state behind.
        if (selectedId != null && writingPlayerId == null) {
            selectedId = null
            tournamentSnapshot = CloudTournamentState()
            players = CloudDirectoryState()
            search = ""
            message = "Choose a tournament, then add registered BilliardHutch players to its roster."
        } else if (writingPlayerId == null) {
            onBack()
        }
    }

    // Keyed on the repository instance, which is remembered, so the listener starts once for the
    // screen's lifetime. The stop function it returns is handed to onDispose, which removes the
    // listener when the screen leaves composition.
    DisposableEffect(directory) {
        val stop = directory.observeDirectedTournaments { directorySnapshot = it }
        onDispose(stop)
    }
    // Keyed on selectedId as well, so switching tournaments disposes the old tournament listener
    // before the new one starts. Without this, updates from the old tournament could overwrite the
    // new snapshot.
    DisposableEffect(tournaments, selectedId) {
        val tournamentId = selectedId
        if (tournamentId == null) {
            tournamentSnapshot = CloudTournamentState()
            onDispose {}
        } else {
            // Marks the snapshot as loading before the first callback. The header then shows the
            // loading text rather than the previous tournament's entrants.
            tournamentSnapshot = CloudTournamentState(loading = true)
            val stop = tournaments.observeTournament(tournamentId) { tournamentSnapshot = it }
            onDispose(stop)
        }
    }

    // Sets loading and clears the old error but keeps the old results through copy until the
    // callback replaces the whole state. Results are stored even when an error comes back, and
    // live is true only when error is null. Organizations and teams are left empty because this
    // screen shows only players.
    fun runSearch(query: String) {
        players = players.copy(loading = true, errorMessage = null)
        playerSearch.searchPlayers(query) { results, error ->
            players = CloudDirectoryState(
                snapshot = GlobalDirectorySnapshot(organizations = emptyList(), players = results, teams = emptyList()),
                loading = false,
                live = error == null,
                errorMessage = error,
            )
        }
    }

    // Runs each time a tournament is opened, so the player list is filled with an empty query
    // without the user having to search first.
    LaunchedEffect(selectedId) {
        if (selectedId != null) runSearch("")
    }

    Surface(modifier = Modifier.fillMaxSize(), color = RosterBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("TOURNAMENT ROSTER", color = RosterText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                "SAFE REGISTRATION • UP TO THE EVENT CAP",
                color = RosterGreen,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "Players are assigned the first open seed. The final slot is protected by an atomic server check so two director devices cannot overfill the field.",
                color = RosterMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            )

            // Null when no tournament is selected and also while the selected tournament is
            // loading. The contract evaluation and the header both receive that null.
            val tournament = selectedId?.let { tournamentSnapshot.tournament }
            val entrants = tournamentSnapshot.entrants
            if (selectedId == null) {
                FirstEventRosterTournamentPicker(directorySnapshot) { selected ->
                    selectedId = selected.tournamentId
                    message = "OPENING ${selected.name.uppercase()} ROSTER…"
                }
            } else {
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = RosterPanel),
                    border = BorderStroke(1.dp, RosterGreen),
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(
                            text = tournament?.name ?: "LOADING TOURNAMENT…",
                            color = RosterGreen,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // Underscores in the status name become spaces. For example, with 12
                        // entrants and a cap of 16 the line reads 12/16 REGISTERED • followed by
                        // the status.
                        Text(
                            if (tournament == null) {
                                "Loading roster…"
                            } else {
                                "${entrants.size}/${tournament.maxEntrants} REGISTERED • ${
                                    tournament.status.name.replace('_', ' ')
                                }"
                            },
                            color = RosterText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (entrants.isNotEmpty()) {
                            // Entrants without a seed are left out, and the rest are sorted
                            // ascending. For example, seeds 3, null and 1 show as 1, 3.
                            Text(
                                "SEEDS IN USE • ${entrants.mapNotNull { it.seed }.sorted().joinToString(", ")}",
                                color = RosterMuted,
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                            )
                        }
                    }
                }

                // Input is cut to its first 80 characters, so a longer paste is truncated rather
                // than rejected.
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("PLAYER ID, NAME, OR LOCATION") },
                )
                // Disabled while a search is running or a registration is being written. This
                // stops a second search result from replacing the list under an in-flight write.
                Button(
                    onClick = { runSearch(search) },
                    enabled = !players.loading && writingPlayerId == null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RosterGold,
                        contentColor = Color(0xFF171000),
                    ),
                ) {
                    Text(
                        if (players.loading) "SEARCHING…" else "SEARCH PLAYER REGISTRY",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                }

                // The error card is shown above whatever results came back with the error, so both
                // can appear together.
                players.errorMessage?.let { RosterMessageCard(it, RosterRed) }
                if (players.loading) {
                    CircularProgressIndicator(color = RosterGreen)
                } else {
                    // Built once per recomposition for the membership check below. Entrants
                    // without a playerId cannot match and are ignored.
                    val registeredIds = entrants.mapNotNull { it.playerId }.toSet()
                    players.snapshot.players.forEach { player ->
                        val alreadyRegistered = player.playerId in registeredIds
                        // Evaluated again for every listed player on every recomposition, so
                        // canRegister, nextSeed and the message follow the live entrant list.
                        // Every player gets the same nextSeed until a new entrant arrives.
                        val decision = CloudTournamentRegistrationContract.evaluate(
                            tournament = tournament,
                            entrants = entrants,
                            playerId = player.playerId,
                        )
                        // Any eligibility value other than ELIGIBLE blocks registration from this
                        // screen, whatever the contract decides.
                        val directorClearanceRequired =
                            player.eligibility != PlayerEligibility.ELIGIBLE
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = RosterRaised),
                            border = BorderStroke(1.dp, if (alreadyRegistered) RosterGreen else RosterBorder),
                        ) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    player.displayName,
                                    color = RosterText,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    "${player.playerId} • ${player.locationLabel.ifBlank { "LOCATION NOT SET" }}",
                                    color = RosterMuted,
                                    fontSize = 13.sp,
                                )
                                // The label is chosen in priority order: already registered, then
                                // director review, then the contract's own message.
                                Text(
                                    when {
                                        alreadyRegistered -> "REGISTERED"
                                        directorClearanceRequired -> "DIRECTOR REVIEW REQUIRED"
                                        else -> decision.message
                                    },
                                    color = if (alreadyRegistered) {
                                        RosterGreen
                                    } else {
                                        // Gold marks a player who can be registered now. Muted
                                        // marks one blocked by the contract or by eligibility.
                                        if (decision.canRegister && !directorClearanceRequired) {
                                            RosterGold
                                        } else {
                                            RosterMuted
                                        }
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // The click handler checks the selection, the seed, the contract,
                                // eligibility and the write lock again before writing. It does not
                                // rely only on the enabled flag, which reflects the last
                                // composition.
                                OutlinedButton(
                                    onClick = {
                                        val finalTournamentId = selectedId ?: return@OutlinedButton
                                        val seed = decision.nextSeed ?: return@OutlinedButton
                                        if (!decision.canRegister || directorClearanceRequired || writingPlayerId != null) {
                                            return@OutlinedButton
                                        }
                                        writingPlayerId = player.playerId
                                        message = "REGISTERING ${player.displayName.uppercase()} • SEED $seed…"
                                        registration.registerNewEntrant(
                                            tournamentId = finalTournamentId,
                                            input = CloudTournamentEntrantInput(
                                                playerId = player.playerId,
                                                displayName = player.displayName,
                                                entrantId = player.playerId,
                                                seed = seed,
                                                checkedIn = false,
                                            ),
                                            knownEntrantCount = entrants.size,
                                        ) { error ->
                                            writingPlayerId = null
                                            // A null error means success. On failure the message
                                            // is the error text itself, and it shows red only if
                                            // it contains one of the keywords checked below.
                                            message = error ?: "REGISTERED • ${player.displayName.uppercase()} • SEED $seed"
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = decision.canRegister && !directorClearanceRequired &&
                                        !alreadyRegistered && writingPlayerId == null,
                                    border = BorderStroke(1.dp, if (alreadyRegistered) RosterGreen else RosterGold),
                                ) {
                                    Text(
                                        when {
                                            alreadyRegistered -> "REGISTERED"
                                            writingPlayerId == player.playerId -> "REGISTERING…"
                                            decision.nextSeed != null -> "REGISTER • SEED ${decision.nextSeed}"
                                            else -> "REGISTRATION BLOCKED"
                                        },
                                        color = if (alreadyRegistered) RosterGreen else RosterGold,
                                        fontWeight = FontWeight.Black,
                                    )
                                }
                            }
                        }
                    }
                }
                // Only reachable while a tournament is open. Clearing selectedId disposes the
                // tournament listener through the effect above.
                OutlinedButton(
                    onClick = {
                        selectedId = null
                        tournamentSnapshot = CloudTournamentState()
                        players = CloudDirectoryState()
                        search = ""
                        message = "Choose a tournament, then add registered BilliardHutch players to its roster."
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                    enabled = writingPlayerId == null,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, RosterBorder),
                ) { Text("CHOOSE ANOTHER TOURNAMENT", fontWeight = FontWeight.Black) }
            }

            // The colour is chosen by a case-sensitive substring match on FAILED, FULL or ERROR.
            // For example, "REGISTRATION FAILED" is red, while "registration failed" or the
            // REGISTERING progress text is green.
            RosterMessageCard(
                message,
                if (message.contains("FAILED") || message.contains("FULL") || message.contains("ERROR")) {
                    RosterRed
                } else {
                    RosterGreen
                },
            )
            // Disabled during a write for the same reason back presses are swallowed: leaving
            // would drop the screen that handles the registration callback.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                enabled = writingPlayerId == null,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, RosterBorder),
            ) { Text("BACK", fontWeight = FontWeight.Black) }
        }
    }
}

/**
 * Shows one of four states for the directed tournament list, checked in order: a spinner while
 * loading, the error message, a notice when the list is empty, and otherwise one card per
 * tournament. Each card shows the venue and city only when they are not blank, followed by the
 * status with underscores turned into spaces. Its button passes that tournament to onSelect.
 */
@Composable
private fun FirstEventRosterTournamentPicker(
    directory: CloudDirectedTournamentState,
    onSelect: (CloudDirectedTournament) -> Unit,
) {
    if (directory.loading) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CircularProgressIndicator(color = RosterGreen)
            Text("Loading your tournaments…", color = RosterMuted)
        }
    } else if (directory.errorMessage != null) {
        RosterMessageCard(directory.errorMessage, RosterRed)
    } else if (directory.tournaments.isEmpty()) {
        RosterMessageCard("NO DIRECTED TOURNAMENTS FOUND", RosterGold)
    } else {
        directory.tournaments.forEach { item ->
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                colors = CardDefaults.cardColors(containerColor = RosterPanel),
                border = BorderStroke(1.dp, RosterBorder),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.name, color = RosterText, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(
                        listOfNotNull(
                            item.venue.takeIf { it.isNotBlank() },
                            item.city.takeIf { it.isNotBlank() },
                            item.status.name.replace('_', ' '),
                        ).joinToString(" • "),
                        color = RosterMuted,
                        fontSize = 14.sp,
                    )
                    Button(
                        onClick = { onSelect(item) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = RosterGreen,
                            contentColor = Color(0xFF031108),
                        ),
                    ) { Text("MANAGE ROSTER", fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}

/**
 * Full-width panel used for status, error and empty notices, where only the border colour changes
 * with the accent passed in.
 */
@Composable
private fun RosterMessageCard(message: String, accent: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = RosterPanel),
        border = BorderStroke(1.dp, accent),
    ) {
        Text(
            message,
            modifier = Modifier.padding(14.dp),
            color = RosterText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
    }
}

/**
 * Palette shared by the roster screen, its picker and its message card.
 */
private val RosterBackground = Color(0xFF050806)
private val RosterPanel = Color(0xFF101713)
private val RosterRaised = Color(0xFF162019)
private val RosterBorder = Color(0xFF294033)
private val RosterGreen = Color(0xFF49E58B)
private val RosterGold = Color(0xFFFFC857)
private val RosterRed = Color(0xFFFF5964)
private val RosterText = Color(0xFFF5F8F6)
/**
 * Internal rather than private, unlike the other colours, so other files in the module can use it.
 */
internal val RosterMuted = Color(0xFFA6B3AA)
