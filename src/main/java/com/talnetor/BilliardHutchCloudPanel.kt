/*
 * Shows the signed-in player's cloud account, profile form, owned team and shared directory as
 * stacked cards. The top-level composable holds one remembered repository and three pieces of
 * state. A repository listener fills each piece, started by a DisposableEffect that hands the
 * listener's returned stop function to a dispose wrapper. The account listener runs for the
 * panel's whole life, while the team and directory listeners are keyed on the signed-in uid, so
 * they close and reopen when the account changes. The sections below only read that state and call
 * repository actions, whose results return through the listeners or a message callback.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Private palette for this panel's cards, text, accents and error lines, kept apart from the front
 * door's colors.
 */
private val CloudPanelBackground = Color(0xFF0D1711)
private val CloudPanelBorder = Color(0xFF294333)
private val CloudPanelGreen = Color(0xFF4ED875)
private val CloudPanelGold = Color(0xFFF2C84A)
private val CloudPanelText = Color(0xFFF5F8F6)
private val CloudPanelMuted = Color(0xFFA6B3AA)
private val CloudPanelDanger = Color(0xFFFF6B6B)

/**
 * The signed-in player's cloud records in the Player & Team Center: account state, Player ID and
 * profile, the team they own with its roster, and the shared cloud directory. Each listener is
 * stopped when the panel leaves or the account changes.
 */
@Composable
fun BilliardHutchCloudPanel() {
    // Remembered so every effect, form and button in this composition uses the same repository;
    // the account effect is keyed on it and so opens once.
    val repository = remember { BilliardHutchCloudRepository() }
    // Starts as Loading, so the header shows the checking note until observeAccount delivers its
    // first state.
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var myTeam by remember { mutableStateOf(CloudMyTeamState()) }
    var directory by remember { mutableStateOf(CloudDirectoryState()) }
    // The listener writes each account state straight into accountState; the callback wrapper runs
    // the stop function that observeAccount returned when the panel leaves composition.
    DisposableEffect(repository) {
        BilliardHutchCloudPanelDisposeCallback(repository.observeAccount { accountState = it })
    }
    // session exists only for SignedIn, and the uid taken from it keys the team and directory
    // effects; signing out turns uid to null and disposes both listeners.
    val session = (accountState as? CloudAccountState.SignedIn)?.session
    val uid = session?.uid
    DisposableEffect(uid) {
        // With no account there is nothing to wait for, so the team state is reset to not loading
        // with no team, and a no-op result is returned because no listener was registered.
        if (uid == null) {
            myTeam = CloudMyTeamState(loading = false)
            BilliardHutchCloudPanelNoTeamDispose()
        } else {
            // When uid changes, Compose disposes the previous uid's team listener before this one
            // registers.
            BilliardHutchCloudPanelTeamDispose(repository.observeMyTeam(uid) { myTeam = it })
        }
    }
    DisposableEffect(uid) {
        // Signed out, no directory listener is opened; the directory card below is drawn only
        // while a session exists.
        if (uid == null) {
            BilliardHutchCloudPanelNoDirectoryDispose()
        } else {
            BilliardHutchCloudPanelDirectoryDispose(repository.observeDirectory { directory = it })
        }
    }

    CloudPanelSurface {
        Text("BILLIARDHUTCH CLOUD", color = CloudPanelGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
        // SignedIn draws nothing here because the block after this when renders the session
        // details.
        when (accountState) {
            CloudAccountState.Loading -> CloudPanelNote("CHECKING ACCOUNT…")
            CloudAccountState.SignedOut -> CloudPanelNote("SIGNED OUT • SIGN IN TO GET YOUR PLAYER ID")
            is CloudAccountState.SignedIn -> Unit
        }
        if (session != null) {
            // Reads like SIGNED IN • the session's e-mail • whatever label emailStatusLabel builds
            // from the same session.
            CloudPanelNote("SIGNED IN • ${session.email} • ${PlayerProfileEditContract.emailStatusLabel(session)}")
            // playerId is null until one has been issued, so the placeholder text appears in its
            // place.
            Text(
                session.playerId ?: "PLAYER ID NOT ISSUED YET",
                color = CloudPanelGreen,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            session.profileError?.let { Text(it, color = CloudPanelDanger, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            CloudProfileEditor(session, repository)
        }
    }
    // Team and directory are separate cards and exist only for a signed-in session.
    if (session != null) {
        CloudPanelSurface { CloudTeamSection(session, myTeam, repository) }
        CloudPanelSurface { CloudDirectorySection(directory) }
    }
}

@Composable
private fun CloudProfileEditor(session: CloudAccountSession, repository: BilliardHutchCloudRepository) {
    val focusManager = LocalFocusManager.current
    // Every form field below is remembered with these keys. When the uid or any saved profile
    // field changes, for example after a save returns through the account listener, the fields are
    // re-seeded from the session and unsaved typing is dropped.
    val keys = arrayOf<Any?>(session.uid, session.displayName, session.city, session.regionCode, session.countryCode)
    // splitName turns the saved display name into the first and last values that seed the two name
    // fields.
    val names = remember(*keys) { PlayerProfileEditContract.splitName(session.displayName) }
    val firstName = remember(*keys) { mutableStateOf(names.first) }
    val lastName = remember(*keys) { mutableStateOf(names.last) }
    val city = remember(*keys) { mutableStateOf(session.city.orEmpty()) }
    val region = remember(*keys) { mutableStateOf(session.regionCode.orEmpty()) }
    val country = remember(*keys) { mutableStateOf(session.countryCode.orEmpty()) }
    // busy and error are not keyed, so they survive the re-seeding that a changed session causes.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    CloudPanelField("First name", firstName)
    CloudPanelField("Last name", lastName)
    CloudPanelField("City", city)
    CloudPanelField("State / region", region)
    CloudPanelField("Country code", country)
    // Rebuilt on every recomposition, so the button's enabled state follows each keystroke.
    val built = PlayerProfileEditContract.buildInput(firstName.value, lastName.value, city.value, region.value, country.value)
    // Input that does not validate counts as changed, so SAVE stays enabled for it. Valid input
    // equal to the session, such as untouched fields, disables the button.
    val changed = built !is PlayerProfileEditContract.Result.Valid ||
        PlayerProfileEditContract.hasChanges(session, built.input)
    if (error.value.isNotBlank()) Text(error.value, color = CloudPanelDanger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    CloudPanelButton(
        text = if (busy.value) "SAVING…" else "SAVE PROFILE",
        enabled = changed && !busy.value,
        onClick = PlayerProfileSaveAction(focusManager, {}, repository, busy, firstName, lastName, city, region, country, error)
    )
}

@Composable
private fun ColumnScope.CloudTeamSection(
    session: CloudAccountSession,
    myTeam: CloudMyTeamState,
    repository: BilliardHutchCloudRepository
) {
    // One message line is shared by create, add, remove and lock; report maps null to an empty
    // string, so a successful action clears the previous error.
    var message by remember { mutableStateOf("") }
    val report: (String?) -> Unit = { message = it.orEmpty() }
    Text("MY TEAM", color = CloudPanelGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
    myTeam.errorMessage?.let { Text(it, color = CloudPanelDanger, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    val team = myTeam.team
    // Checked in order: while loading nothing else shows, then a missing team shows the create
    // form, otherwise the roster of the team the listener reported.
    when {
        myTeam.loading -> CloudPanelNote("LOADING MY TEAM…")
        team == null -> {
            val name = remember { mutableStateOf("") }
            val division = remember { mutableStateOf("") }
            val venue = remember { mutableStateOf("") }
            // City and country start from the saved profile when the form first appears; later
            // profile edits do not refill them.
            val city = remember { mutableStateOf(session.city.orEmpty()) }
            val country = remember { mutableStateOf(session.countryCode.orEmpty()) }
            CloudPanelField("Team name", name)
            CloudPanelField("Division", division)
            CloudPanelField("Home venue", venue)
            CloudPanelField("Team city", city)
            CloudPanelField("Team country code", country)
            // The callback only records the error and never touches myTeam; the section switches
            // to the roster once observeMyTeam reports the new team.
            CloudPanelButton("CREATE MY TEAM", onClick = {
                repository.createTeam(
                    session,
                    CloudTeamInput(name.value, division.value, venue.value, city.value, country.value)
                ) { _, error -> message = error.orEmpty() }
            })
        }
        else -> {
            Text(team.name, color = CloudPanelText, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // Example: team T-7 with three roster ids, unlocked, reads T-7 • 3 OF
            // <MAX_ROSTER_SIZE> PLAYERS; once locked, • ROSTER LOCKED is appended.
            CloudPanelNote(
                "${team.teamId} • ${team.rosterPlayerIds.size} OF ${TeamRosterLockContract.MAX_ROSTER_SIZE} PLAYERS" +
                    if (team.rosterLocked) " • ROSTER LOCKED" else ""
            )
            team.rosterPlayerIds.forEach { playerId ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        playerId + if (playerId == team.captainPlayerId) " • CAPTAIN" else "",
                        color = CloudPanelText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // No remove button once the roster is locked, and none on the captain's own
                    // row.
                    if (!team.rosterLocked && playerId != team.captainPlayerId) {
                        OutlinedButton(onClick = { repository.removePlayerFromRoster(team, playerId, report) }) {
                            Text("REMOVE $playerId", color = CloudPanelDanger, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
            // Adding and locking are offered only while unlocked; after LOCK ROSTER the card is
            // read-only.
            if (!team.rosterLocked) {
                val newPlayerId = remember { mutableStateOf("") }
                CloudPanelField("Player ID to add", newPlayerId)
                CloudPanelButton("ADD PLAYER", onClick = {
                    repository.addPlayerToRoster(team, newPlayerId.value) { error ->
                        message = error.orEmpty()
                        // The typed id is cleared only on success, so a rejected id stays in the
                        // field for correction.
                        if (error == null) newPlayerId.value = ""
                    }
                })
                CloudPanelButton("LOCK ROSTER", onClick = { repository.lockRoster(team, report) })
            }
        }
    }
    // Drawn in the error color because every success path stores an empty message, which hides the
    // line.
    if (message.isNotBlank()) Text(message, color = CloudPanelDanger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun CloudDirectorySection(directory: CloudDirectoryState) {
    // The snapshot is read even while loading, so counts and lists show whatever it currently
    // holds beside the loading note.
    val snapshot = directory.snapshot
    Text("CLOUD DIRECTORY", color = CloudPanelGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
    if (directory.loading) CloudPanelNote("LOADING CLOUD DIRECTORY…")
    directory.errorMessage?.let { Text(it, color = CloudPanelDanger, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    // Example: two players, one team and no organizations give 2 PLAYERS • 1 TEAMS • 0
    // ORGANIZATIONS.
    CloudPanelNote(
        "${snapshot.players.size} PLAYERS • ${snapshot.teams.size} TEAMS • ${snapshot.organizations.size} ORGANIZATIONS"
    )
    // Every entry is listed in snapshot order with no limit: players, then teams, then
    // organizations.
    snapshot.players.forEach { player ->
        Text("${player.displayName} • ${player.playerId}", color = CloudPanelText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    snapshot.teams.forEach { team ->
        Text("${team.name} • ${team.rosterPlayerIds.size} PLAYERS", color = CloudPanelText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    snapshot.organizations.forEach { organization ->
        Text(organization.name, color = CloudPanelText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun CloudPanelSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(11.dp),
        color = CloudPanelBackground,
        border = BorderStroke(1.dp, CloudPanelBorder),
    ) {
        // Each section's content is placed in one padded column with even spacing between its
        // children.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            content = content,
        )
    }
}

@Composable
private fun CloudPanelNote(text: String) {
    Text(text, color = CloudPanelMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun CloudPanelField(label: String, state: MutableState<String>) {
    // Single-line field that writes every edit straight into the caller's state, so the caller's
    // remembered state owns the text.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun CloudPanelButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Full-width green button used for every panel action; enabled defaults to true.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CloudPanelGreen, contentColor = CloudPanelBackground)
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}
