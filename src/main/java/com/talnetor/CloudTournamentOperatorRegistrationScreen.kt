/*
 * Shows a director's tournaments, lets them pick one and watch its roster live, then registers a
 * new player into that roster from a short form. A directory listener fills the tournament list.
 * Choosing a tournament stores its id, and an effect keyed on that id starts a listener for just
 * that tournament. The register button sends the form, the next free seed and the current entrant
 * count to the operator repository, and its callback fills in the receipt and status message. A
 * shared `writing` flag runs from the button press until that callback and blocks navigation and
 * further writes in the meantime.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen palette. Green marks open registration, success messages and the receipt; gold marks the
 * player id and the closed-registration warning; red marks messages classed as failures.
 */
private val OperatorRegistrationBackground = Color(0xFF050806)
private val OperatorRegistrationPanel = Color(0xFF101713)
private val OperatorRegistrationBorder = Color(0xFF294033)
private val OperatorRegistrationGreen = Color(0xFF49E58B)
private val OperatorRegistrationGold = Color(0xFFFFC857)
private val OperatorRegistrationRed = Color(0xFFFF5964)
private val OperatorRegistrationText = Color(0xFFF5F8F6)
private val OperatorRegistrationMuted = Color(0xFFA6B3AA)

/**
 * `onBack` runs from system back only when no tournament is selected and no write is pending, or
 * from the bottom button whenever no write is pending.
 */
@Composable
fun CloudTournamentOperatorRegistrationScreen(
    onBack: () -> Unit,
) {
    // The directory includes non-live tournaments, and the list below holds only tournaments
    // this director runs. The remembered repositories live as long as this screen stays in
    // composition.
    val tournamentDirectory = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    val tournamentRepository = remember { CloudTournamentRepository() }
    val operatorRepository = remember { CloudTournamentOperatorRegistrationRepository() }
    // Each directory callback replaces this whole value, so its loading, error and list always
    // come from the same update.
    var directoryState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    // Saved across recreation, unlike `tournamentState`. After a restore, the effect keyed on this
    // id subscribes again and rebuilds the roster.
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var tournamentState by remember { mutableStateOf(CloudTournamentState(loading = false)) }
    // The form fields are saved as well. City, region and country start prefilled, and only the
    // name is cleared after a successful registration, so the location carries over to the next
    // player.
    var displayName by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf("Florence") }
    var regionCode by rememberSaveable { mutableStateOf("KY") }
    var countryCode by rememberSaveable { mutableStateOf("US") }
    // True from the register tap until the repository callback runs. While true, `canWrite` is
    // false, every button is disabled and system back does nothing.
    var writing by remember { mutableStateOf(false) }
    var message by rememberSaveable {
        mutableStateOf("Use this only for a player who is not already in the BilliardHutch player registry.")
    }
    // Plain `remember`, so the receipt card is lost on recreation while the saved message stays.
    var lastReceipt by remember { mutableStateOf<TournamentOperatorPlayerReceipt?>(null) }

    // The key is the remembered directory object, so this subscribes once per composition
    // lifetime. The remover returned by the observer is called on dispose so callbacks stop
    // writing into state after the screen leaves.
    DisposableEffect(tournamentDirectory) {
        val remove = tournamentDirectory.observeDirectedTournaments { directoryState = it }
        onDispose { remove() }
    }
    // Keyed on the selected id, so changing the selection disposes the previous tournament
    // listener before the new one is attached. As a result only one tournament is ever observed.
    DisposableEffect(tournamentRepository, selectedTournamentId) {
        val selected = selectedTournamentId
        if (selected == null) {
            tournamentState = CloudTournamentState(loading = false)
            onDispose {}
        } else {
            // Marks the state as loading before the first callback arrives, so a roster from the
            // previously selected tournament is not shown under the new selection.
            tournamentState = CloudTournamentState(loading = true)
            val remove = tournamentRepository.observeTournament(selected) { tournamentState = it }
            onDispose { remove() }
        }
    }
    // System back works in two levels. First it returns from a selected tournament to the list,
    // and only a second press leaves the screen. While a write is pending, the handler still
    // consumes the press but does nothing.
    BackHandler {
        if (!writing) {
            if (selectedTournamentId != null) {
                selectedTournamentId = null
                tournamentState = CloudTournamentState(loading = false)
                lastReceipt = null
                message = "Choose the first event."
            } else {
                onBack()
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = OperatorRegistrationBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "DIRECTOR PLAYER REGISTRATION",
                color = OperatorRegistrationText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "NO APP REQUIRED • PERMANENT BHL ID • CLAIM LATER",
                color = OperatorRegistrationGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "First search FIRST EVENT ROSTER for anyone who may already have an account. If they are not there, register them here from your phone. This creates their event player profile and puts them directly into the tournament roster.",
                color = OperatorRegistrationMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            )

            // Two modes: the tournament list when nothing is selected, otherwise the roster
            // summary and registration form for the selected tournament.
            if (selectedTournamentId == null) {
                // Loading, error and list are checked independently, so all three can appear
                // together.
                if (directoryState.loading) Text("LOADING YOUR TOURNAMENTS…", color = OperatorRegistrationMuted)
                directoryState.errorMessage?.let { Text(it, color = OperatorRegistrationRed, fontWeight = FontWeight.Bold) }
                // Selecting a tournament stores only its id; the roster itself comes from the
                // effect keyed on that id.
                directoryState.tournaments.forEach { tournament ->
                    OutlinedButton(
                        onClick = {
                            selectedTournamentId = tournament.tournamentId
                            message = "${tournament.name.uppercase()} SELECTED"
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp),
                        enabled = !writing,
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(
                            1.5.dp,
                            if (tournament.status == CloudTournamentStatus.REGISTRATION_OPEN) OperatorRegistrationGreen else OperatorRegistrationBorder,
                        ),
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(tournament.name, color = OperatorRegistrationText, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            // Enum names are shown with underscores turned into spaces, so
                            // REGISTRATION_OPEN reads "REGISTRATION OPEN".
                            Text(tournament.venue + " • " + tournament.status.name.replace('_', ' '), color = OperatorRegistrationMuted, fontSize = 13.sp)
                        }
                    }
                }
            } else {
                // Null until the first tournament callback arrives, and entrants may be empty
                // until then.
                val tournament = tournamentState.tournament
                val entrants = tournamentState.entrants
                // Null while the tournament is loading or whenever the registration contract
                // returns no seed for this roster and capacity. A null seed disables registration.
                val nextSeed = tournament?.let {
                    CloudTournamentRegistrationContract.nextAvailableSeed(entrants, it.maxEntrants)
                }
                val registrationOpen = tournament?.status == CloudTournamentStatus.REGISTRATION_OPEN
                // Writing needs all three conditions: a loaded tournament with status
                // REGISTRATION_OPEN, a seed from the contract, and no request already in flight.
                val canWrite = registrationOpen && nextSeed != null && !writing

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = OperatorRegistrationPanel),
                    border = BorderStroke(1.dp, OperatorRegistrationGreen),
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tournament?.name ?: "LOADING TOURNAMENT…", color = OperatorRegistrationGreen, fontSize = 21.sp, fontWeight = FontWeight.Black)
                        Text(
                            if (tournament == null) {
                                "Loading roster…"
                            } else {
                                // For example, 32 entrants with a max of 32 and no seed would show
                                // "32/32 PLAYERS • REGISTRATION OPEN • NEXT SEED NONE".
                                entrants.size.toString() + "/" + tournament.maxEntrants + " PLAYERS • " +
                                    tournament.status.name.replace('_', ' ') + " • NEXT SEED " + (nextSeed ?: "NONE")
                            },
                            color = OperatorRegistrationText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Shown only once the tournament has loaded; while loading the status is null, and
                // the warning would otherwise flash.
                if (!registrationOpen && tournament != null) {
                    Text("REGISTRATION MUST BE OPEN BEFORE YOU ADD PLAYERS.", color = OperatorRegistrationGold, fontWeight = FontWeight.Black)
                }

                // Each field truncates input, including pasted text, to a fixed length: 80
                // characters for name and city, 32 for region and 2 for country.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Player full name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = city,
                    onValueChange = { city = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("City") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = regionCode,
                    onValueChange = { regionCode = it.take(32) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("State/region") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = countryCode,
                    onValueChange = { countryCode = it.take(2) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Country") },
                    singleLine = true,
                )

                // The conditions are checked again inside the handler, and the null check on
                // `nextSeed` also lets it be passed as a non-null seed.
                Button(
                    onClick = {
                        val selected = selectedTournamentId
                        if (selected != null && nextSeed != null && canWrite) {
                            // Set before the call, so the button disables at once and a second tap
                            // cannot start a second request.
                            writing = true
                            lastReceipt = null
                            message = "CREATING BHL ID AND REGISTERING PLAYER…"
                            // The seed and knownEntrantCount both come from the roster this
                            // screen rendered. The count is sent alongside the seed it was chosen
                            // from.
                            operatorRepository.registerPlayerForFirstEvent(
                                tournamentId = selected,
                                input = TournamentOperatorPlayerInput(displayName, city, regionCode, countryCode),
                                requestedSeed = nextSeed,
                                knownEntrantCount = entrants.size,
                            ) { receipt, error ->
                                writing = false
                                // Success requires both a receipt and no error. Anything else
                                // shows the error text, or a fixed failure message when the error
                                // is null.
                                if (receipt != null && error == null) {
                                    lastReceipt = receipt
                                    message = "REGISTERED • " + receipt.displayName.uppercase() + " • SEED " + receipt.seed.toString()
                                    // Clearing only the name leaves the location and the roster
                                    // selection ready for the next entry.
                                    displayName = ""
                                } else {
                                    message = error ?: "PLAYER REGISTRATION FAILED"
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp),
                    enabled = canWrite,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OperatorRegistrationGreen, contentColor = Color(0xFF031108)),
                ) {
                    Text(
                        if (writing) "REGISTERING…" else "CREATE BHL ID + ADD TO ROSTER",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                }

                // The receipt card shows only the most recent success. It is cleared when a new
                // write starts and whenever the selection changes.
                lastReceipt?.let { receipt ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = OperatorRegistrationPanel),
                        border = BorderStroke(2.dp, OperatorRegistrationGreen),
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text("PLAYER CARD STARTED", color = OperatorRegistrationGreen, fontWeight = FontWeight.Black)
                            Text(receipt.displayName, color = OperatorRegistrationText, fontSize = 26.sp, fontWeight = FontWeight.Black)
                            Text(receipt.playerId, color = OperatorRegistrationGold, fontSize = 20.sp, fontWeight = FontWeight.Black)
                            Text("SEED " + receipt.seed + " • BHR PROVISIONAL • 0 RECORDED MATCHES", color = OperatorRegistrationText, fontWeight = FontWeight.Bold)
                            Text("PROFILE STATUS • CLAIM LATER", color = OperatorRegistrationMuted, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // The colour is picked by substring: any message containing FAILED, ERROR or
                // REQUIRED turns red. For example, "PLAYER REGISTRATION FAILED" is red and
                // "REGISTERED • … • SEED 4" is green.
                Text(
                    text = message,
                    color = if (message.contains("FAILED") || message.contains("ERROR") || message.contains("REQUIRED")) OperatorRegistrationRed else OperatorRegistrationGreen,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 21.sp,
                )

                // Resets the selection like system back, but leaves the current message unchanged.
                OutlinedButton(
                    onClick = {
                        selectedTournamentId = null
                        tournamentState = CloudTournamentState(loading = false)
                        lastReceipt = null
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                    enabled = !writing,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, OperatorRegistrationBorder),
                ) { Text("CHOOSE DIFFERENT FIRST EVENT") }
            }

            // Leaves the screen directly even while a tournament is selected, skipping the
            // two-level behaviour of system back.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                enabled = !writing,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, OperatorRegistrationBorder),
            ) { Text("BACK TO DIRECTOR TOOLS") }
        }
    }
}
