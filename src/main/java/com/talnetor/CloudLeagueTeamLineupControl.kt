/*
 * Shows a Compose screen for building a team-night lineup for one fixture: the user picks a home
 * player, an away player and a table, saves each pick as a numbered pairing, and then locks the
 * lineup after a second confirmation. The roster repository loads data into rosterState, which
 * drives which of three branches appears: spinner, error notice or the full editor. After a
 * pairing saves, reloadToken is incremented, so the roster reloads with a fresh next pairing
 * number and saved count. Locking takes two steps: one button opens a confirmation panel and a
 * second calls the lock repository. While the saving or locking flag is set, every button on the
 * screen is disabled.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CloudLeagueTeamLineupControl(
    leagueId: String,
    fixture: CloudLeagueFixtureRecord,
    onClose: () -> Unit
) {
    // These repositories are remembered without keys, so the same instances survive recomposition
    // and also survive a change of league or fixture.
    val rosterRepository = remember { CloudLeagueTeamLineupRosterRepository() }
    val lineupRepository = remember { CloudLeagueTeamLineupRepository() }
    val lineupLockRepository = remember { CloudLeagueTeamLineupLockRepository() }
    val fixtureId = fixture.fixtureId
    // This state and the ones below are keyed on league and fixture, so opening a different
    // fixture resets the screen to loading and clears every selection, flag and message.
    val rosterState = remember(leagueId, fixtureId) {
        mutableStateOf(CloudLeagueTeamLineupRosterState(loading = true))
    }
    // Null means nothing is chosen yet; the add button checks all three selections before it
    // builds a pairing.
    val selectedHomePlayerId = remember(leagueId, fixtureId) { mutableStateOf<String?>(null) }
    val selectedAwayPlayerId = remember(leagueId, fixtureId) { mutableStateOf<String?>(null) }
    val selectedTable = remember(leagueId, fixtureId) { mutableStateOf<String?>(null) }
    val saving = remember(leagueId, fixtureId) { mutableStateOf(false) }
    val locking = remember(leagueId, fixtureId) { mutableStateOf(false) }
    // Switches the bottom area between the lock button and the confirmation panel; any new player
    // or table pick sets it back to false, which cancels a pending confirmation.
    val confirmingLineupLock = remember(leagueId, fixtureId) { mutableStateOf(false) }
    // Save and lock results share this one slot; the colour is chosen from the text prefix when it
    // is shown.
    val message = remember(leagueId, fixtureId) { mutableStateOf<String?>(null) }
    val reloadToken = remember(leagueId, fixtureId) { mutableStateOf(0) }

    // Bumping reloadToken re-runs the roster load after a pairing is saved.
    LaunchedEffect(leagueId, fixtureId, reloadToken.value) {
        // Every result the loader delivers replaces rosterState as a whole, and the branches below
        // read only from the latest value.
        rosterRepository.load(leagueId, fixture) { rosterState.value = it }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "TEAM LINEUP • ${fixture.homeParticipantName.uppercase()} vs ${fixture.awayParticipantName.uppercase()}",
            color = LeagueCommandGreen,
            fontSize = 21.sp,
            lineHeight = 27.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            "Pick one real shooter from each locked roster. Each saved pairing becomes a real player-v-player My Match. The parent team night — not these child matches — owns the standings result.",
            color = LeagueCommandMuted,
            fontSize = 16.sp,
            lineHeight = 23.sp,
            fontWeight = FontWeight.Bold
        )

        // Loading is tested before the error, so a state with both set still shows the spinner.
        when {
            rosterState.value.loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = LeagueCommandGreen
            )
            rosterState.value.errorMessage != null -> LeagueCommandNotice(
                "TEAM LINEUP CANNOT OPEN",
                rosterState.value.errorMessage.orEmpty(),
                LeagueCommandRed
            )
            else -> {
                // A null next pairing number means no free slot is left: the header shows a dash
                // and the add button is disabled. The saved count gates and labels the lock
                // button.
                val nextPairingNumber = rosterState.value.nextPairingNumber
                val existingPairings = rosterState.value.existingPairings
                Text(
                    "PAIRING ${nextPairingNumber ?: "—"} • $existingPairings ALREADY SAVED",
                    color = LeagueCommandGreen,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                LineupRosterChoices(
                    title = "HOME SHOOTER • ${fixture.homeParticipantName.uppercase()}",
                    players = rosterState.value.homePlayers,
                    selectedPlayerId = selectedHomePlayerId.value,
                    enabled = !saving.value && !locking.value,
                    onSelect = {
                        confirmingLineupLock.value = false
                        selectedHomePlayerId.value = it
                    }
                )
                HorizontalDivider()
                LineupRosterChoices(
                    title = "AWAY SHOOTER • ${fixture.awayParticipantName.uppercase()}",
                    players = rosterState.value.awayPlayers,
                    selectedPlayerId = selectedAwayPlayerId.value,
                    enabled = !saving.value && !locking.value,
                    onSelect = {
                        confirmingLineupLock.value = false
                        selectedAwayPlayerId.value = it
                    }
                )
                HorizontalDivider()
                Text("TABLE", color = LeagueCommandMuted, fontSize = 17.sp, fontWeight = FontWeight.Black)
                // Blank table names are skipped. If none remain, no table can be picked, and
                // pressing add only shows the selection prompt.
                fixture.tableNames.filter { it.isNotBlank() }.forEach { table ->
                    OutlinedButton(
                        onClick = {
                            confirmingLineupLock.value = false
                            selectedTable.value = table
                        },
                        enabled = !saving.value && !locking.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Selection is matched by string equality, so two tables with the same
                        // name would both show the tick.
                        Text(
                            if (selectedTable.value == table) "✓ ${table.uppercase()}"
                            else table.uppercase(),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }

                // Success texts set on this screen begin with PAIRING or LINEUP and appear green;
                // any other text, such as the selection prompt, appears red.
                message.value?.let {
                    Text(
                        it,
                        color = if (it.startsWith("PAIRING") || it.startsWith("LINEUP")) LeagueCommandGreen else LeagueCommandRed,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                Button(
                    onClick = {
                        val homeId = selectedHomePlayerId.value
                        val awayId = selectedAwayPlayerId.value
                        val table = selectedTable.value
                        when {
                            // This repeats the button's enabled check, so a click can never build
                            // a pairing without a slot number.
                            nextPairingNumber == null -> message.value = "NO UNUSED PAIRING SLOT REMAINS"
                            homeId == null || awayId == null || table == null ->
                                message.value = "SELECT HOME SHOOTER, AWAY SHOOTER AND TABLE"
                            else -> {
                                // Setting saving before the call disables every control, so a
                                // second click cannot send a duplicate pairing while the first is
                                // in flight.
                                saving.value = true
                                confirmingLineupLock.value = false
                                message.value = null
                                // The pairing number comes from the value captured when the screen
                                // was composed, and the team ids come from the fixture rather than
                                // from the players.
                                lineupRepository.addPairing(
                                    leagueId,
                                    CloudLeagueTeamLineupSelection(
                                        fixtureId = fixture.fixtureId,
                                        pairingNumber = nextPairingNumber,
                                        homeTeamId = fixture.homeParticipantId,
                                        awayTeamId = fixture.awayParticipantId,
                                        homePlayerId = homeId,
                                        awayPlayerId = awayId,
                                        tableName = table
                                    )
                                ) { error ->
                                    saving.value = false
                                    // On success the picks are cleared and the token goes up by
                                    // one (for example 0 to 1). That restarts the effect, and the
                                    // reload supplies the new next number and saved count.
                                    if (error == null) {
                                        BilliardHutchAnalytics.teamPairingAdded()
                                        message.value = "PAIRING $nextPairingNumber SENT TO MY MATCH"
                                        selectedHomePlayerId.value = null
                                        selectedAwayPlayerId.value = null
                                        selectedTable.value = null
                                        reloadToken.value = reloadToken.value + 1
                                    } else {
                                        // The repository's error text is shown as it is, in place
                                        // of the success message.
                                        message.value = error
                                    }
                                }
                            }
                        }
                    },
                    enabled = !saving.value && !locking.value && nextPairingNumber != null,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        if (saving.value) "SAVING REAL MATCH…" else "ADD THIS PLAYER MATCH",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                HorizontalDivider()
                // In confirmation mode the lock button is replaced by a warning, a confirm button
                // and a way back.
                if (!confirmingLineupLock.value) {
                    // Entering confirmation clears the current picks and message. The button stays
                    // disabled until at least one pairing is saved, so an empty lineup cannot be
                    // locked.
                    OutlinedButton(
                        onClick = {
                            selectedHomePlayerId.value = null
                            selectedAwayPlayerId.value = null
                            selectedTable.value = null
                            message.value = null
                            confirmingLineupLock.value = true
                        },
                        enabled = !saving.value && !locking.value && existingPairings > 0,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Only a count of exactly 1 takes the singular: 1 gives "1 PLAYER MATCH"
                        // and 3 gives "3 PLAYER MATCHES".
                        Text(
                            "LOCK LINEUP • $existingPairings PLAYER ${if (existingPairings == 1) "MATCH" else "MATCHES"}",
                            fontSize = 18.sp,
                            lineHeight = 23.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    LeagueCommandNotice(
                        "LOCK THIS TEAM LINEUP?",
                        "This freezes $existingPairings player ${if (existingPairings == 1) "match" else "matches"} as the official team-night lineup. Add any missing pairings before confirming.",
                        LeagueCommandGold
                    )
                    // Pressing confirm sends the lock request for this fixture; the confirmation
                    // panel stays open until the request succeeds.
                    Button(
                        onClick = {
                            locking.value = true
                            message.value = null
                            lineupLockRepository.lockLineup(leagueId, fixture.fixtureId) { count, error ->
                                locking.value = false
                                // Success needs both a null error and a non-null count. Any other
                                // result shows the error, or a fallback text, and leaves the
                                // confirmation panel open for a retry or a return to editing.
                                if (error == null && count != null) {
                                    BilliardHutchAnalytics.teamLineupLocked(count)
                                    confirmingLineupLock.value = false
                                    // The "LINEUP" prefix makes this message green. The roster is
                                    // not reloaded here, so the saved count shown elsewhere stays
                                    // as it was.
                                    message.value = "LINEUP LOCKED • $count PLAYER ${if (count == 1) "MATCH" else "MATCHES"} • TEAM NIGHT READY"
                                } else {
                                    message.value = error ?: "TEAM LINEUP LOCK FAILED"
                                }
                            }
                        },
                        enabled = !saving.value && !locking.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            if (locking.value) "LOCKING LINEUP…" else "CONFIRM LOCK LINEUP",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // This only closes the confirmation panel; picks cleared on entering it are
                    // not restored.
                    OutlinedButton(
                        onClick = { confirmingLineupLock.value = false },
                        enabled = !saving.value && !locking.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("KEEP EDITING LINEUP", fontSize = 18.sp, fontWeight = FontWeight.Black) }
                }
            }
        }

        // Closing is blocked while a save or lock is in flight, so the screen cannot be left with
        // a request still pending.
        OutlinedButton(
            onClick = onClose,
            enabled = !saving.value && !locking.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("BACK TO NIGHT DIRECTOR", fontSize = 18.sp, fontWeight = FontWeight.Black) }
    }
}

/**
 * Renders one team's roster as a column of full-width buttons under a title. The caller holds the
 * selection state: this function only marks the player whose id matches selectedPlayerId and
 * reports taps through onSelect with that player's id.
 */
@Composable
private fun LineupRosterChoices(
    title: String,
    players: List<CloudLeagueLineupPlayer>,
    selectedPlayerId: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = LeagueCommandMuted, fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Black)
        // An empty list shows only the title. Tapping the selected player again sends the same id,
        // so a pick cannot be undone here, only replaced.
        players.forEach { player ->
            OutlinedButton(
                onClick = { onSelect(player.playerId) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label shows a tick for the selected player, then the uppercased display name
                // and the raw player id.
                Text(
                    "${if (selectedPlayerId == player.playerId) "✓ " else ""}${player.displayName.uppercase()} • ${player.playerId}",
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
