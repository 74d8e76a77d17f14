/*
 * Shows a card that links the local bracket to one cloud tournament and keeps the two in step. The
 * panel watches the signed-in account and, once a tournament id is stored in shared preferences,
 * watches that tournament as well. Cloud matches are converted and passed to onRemoteMatches. Only
 * after that first pull does the panel push local changes, one upsert for each match whose
 * signature differs from the last one known to be in the cloud. startCloudSync creates and seeds
 * the tournament, and uploadMatch sends completed matches in two steps.
 */
package com.talnetor

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by the card, the status badge and the metric tiles.
 */
private val BracketCloudPanel = Color(0xFF0C1711)
private val BracketCloudRaised = Color(0xFF142019)
private val BracketCloudBorder = Color(0xFF31523D)
private val BracketCloudGreen = Color(0xFF42E685)
private val BracketCloudBlue = Color(0xFF61B8FF)
private val BracketCloudGold = Color(0xFFFFC857)
private val BracketCloudRed = Color(0xFFFF5964)
private val BracketCloudText = Color(0xFFF5F8F6)
private val BracketCloudMuted = Color(0xFF9AB0A1)

@Composable
fun BracketCloudSyncPanel(
    matches: List<BracketCloudMatchSnapshot>,
    onRemoteMatches: (List<BracketCloudMatchSnapshot>) -> Unit
) {
    val context = LocalContext.current
    // Preferences are remembered per context and hold the "tournamentId" key, which keeps the link
    // across app restarts.
    val preferences = remember(context) {
        context.getSharedPreferences("billiardhutch_bracket_cloud", Context.MODE_PRIVATE)
    }
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val tournamentRepository = remember { CloudTournamentRepository() }
    // Stays Loading until the observer registered below sends its first account state.
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // rememberSaveable keeps the id across configuration changes. The preference is read only when
    // there is no saved value.
    var tournamentId by rememberSaveable {
        mutableStateOf(preferences.getString("tournamentId", null))
    }
    var cloudState by remember { mutableStateOf(CloudTournamentState()) }
    var message by rememberSaveable { mutableStateOf("Cloud sync is ready when you are.") }
    // True while startCloudSync is creating and seeding the tournament. While it is true, the push
    // effect does nothing and both link buttons are disabled.
    var seeding by remember { mutableStateOf(false) }
    // Blocks pushes until the cloud's matches have been applied at least once, so stale local
    // matches cannot overwrite newer cloud data right after linking.
    var remoteHydrated by remember { mutableStateOf(false) }
    // Last signature known to be in the cloud per match id, so unchanged matches are not re-uploaded.
    val uploadedSignatures = remember(tournamentId) { mutableMapOf<String, String>() }

    // observeAccount returns a removal callback, and that callback is what onDispose runs, so the
    // listener lives only as long as the panel.
    DisposableEffect(accountRepository) {
        val remove = accountRepository.observeAccount { accountState = it }
        onDispose(remove)
    }

    // The session is non-null only in the SignedIn state. Its uid is used as an effect key, so
    // switching users restarts the effects below.
    val session = (accountState as? CloudAccountState.SignedIn)?.session
    // The effect subscribes again whenever the tournament id or user changes. If either is
    // missing, cloudState goes back to an empty default so old counts do not stay on screen.
    DisposableEffect(tournamentRepository, tournamentId, session?.uid) {
        val activeTournamentId = tournamentId
        if (activeTournamentId == null || session == null) {
            cloudState = CloudTournamentState()
            onDispose { }
        } else {
            val remove = tournamentRepository.observeTournament(activeTournamentId) { cloudState = it }
            onDispose(remove)
        }
    }

    // Clears hydration and the signature map on every tournament or user change. The next push
    // then has to wait for a fresh pull from the new source.
    LaunchedEffect(tournamentId, session?.uid) {
        remoteHydrated = false
        uploadedSignatures.clear()
    }

    // Each remote signature is recorded as already uploaded before the matches go to
    // onRemoteMatches. When the caller applies them, the local signatures match and the push
    // effect does not send them back. An empty cloud list is not passed on, but it still marks
    // hydration, so local matches can then be pushed.
    LaunchedEffect(tournamentId, cloudState.live, cloudState.matches) {
        if (tournamentId != null && cloudState.live) {
            val remote = cloudState.matches.map(BracketCloudSyncContract::fromCloud)
            remote.forEach { uploadedSignatures[it.id] = BracketCloudSyncContract.signature(it) }
            if (remote.isNotEmpty()) onRemoteMatches(remote)
            remoteHydrated = true
        }
    }

    // Used only as an effect key, so a change to any single match restarts the push effect. For
    // example, signatures "a" and "b" join to "a||b".
    val localSignature = matches.joinToString("||") { BracketCloudSyncContract.signature(it) }
    // Pushes only when the panel is linked, signed in, not seeding and hydrated. A match is
    // skipped when its current signature equals the stored one. The new signature is stored before
    // the write starts, so if the effect restarts while the write is in flight it will not send
    // the same match again.
    LaunchedEffect(tournamentId, localSignature, seeding, remoteHydrated, session?.uid) {
        val activeTournamentId = tournamentId
        if (activeTournamentId != null && session != null && !seeding && remoteHydrated) {
            matches.forEach { match ->
                val signature = BracketCloudSyncContract.signature(match)
                if (uploadedSignatures[match.id] != signature) {
                    uploadedSignatures[match.id] = signature
                    val input = BracketCloudSyncContract.toCloudInput(match)
                    val onSaved: (String?) -> Unit = { error ->
                        if (error != null) {
                            // Dropping the entry makes the next run of the push effect see a
                            // difference and retry this match.
                            uploadedSignatures.remove(match.id)
                            message = "CLOUD SYNC ERROR • $error"
                        } else {
                            message = "CLOUD SAVED • ${match.id}"
                        }
                    }
                    uploadMatch(tournamentRepository, activeTournamentId, input, onSaved)
                }
            }
        }
    }

    val linked = tournamentId != null
    // The order of the branches sets priority. For example, a live tournament that also has an
    // error message still shows CLOUD LIVE, and a signed-out user always sees SIGN IN.
    val statusText = when {
        session == null -> "SIGN IN"
        !linked -> "READY"
        cloudState.live -> "CLOUD LIVE"
        cloudState.loading -> "CONNECTING"
        cloudState.errorMessage != null -> "ATTENTION"
        else -> "LINKED"
    }
    // Does not look at the session. A stored tournament id shows blue even when signed out,
    // because cloudState is then the empty default.
    val badgeColor = when {
        cloudState.live -> BracketCloudGreen
        cloudState.errorMessage != null -> BracketCloudRed
        linked -> BracketCloudBlue
        else -> BracketCloudGold
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BracketCloudPanel),
        border = BorderStroke(1.dp, badgeColor.copy(alpha = 0.7f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "CLOUD BRACKET SYNC",
                        color = BracketCloudGreen,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "Two-way match, score, table and status synchronization",
                        color = BracketCloudMuted,
                        fontSize = 9.sp
                    )
                }
                BracketCloudBadge(statusText, badgeColor)
            }

            HorizontalDivider(color = BracketCloudBorder)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All three counts come from cloudState, so they read zero whenever the panel is
                // unlinked or signed out.
                BracketCloudMetric(
                    value = cloudState.entrants.size.toString(),
                    label = "CLOUD ENTRANTS",
                    modifier = Modifier.weight(1f)
                )
                BracketCloudMetric(
                    value = cloudState.matches.size.toString(),
                    label = "CLOUD MATCHES",
                    modifier = Modifier.weight(1f)
                )
                BracketCloudMetric(
                    value = cloudState.matches.count { it.status == CloudTournamentMatchStatus.LIVE }.toString(),
                    label = "LIVE NOW",
                    modifier = Modifier.weight(1f)
                )
            }

            // When linked but not yet live, the cloud error message is shown if there is one.
            // Otherwise a connecting line is shown.
            val helperText = when {
                session == null -> "Sign in from the Global Player & Team Center before starting cloud bracket sync."
                !linked -> "This creates one cloud-backed test tournament and seeds the current eight-player bracket."
                cloudState.live -> "Remote changes are pulled into this bracket; local director changes are pushed back to Firebase."
                else -> cloudState.errorMessage ?: "Connecting this bracket to Firebase…"
            }
            Text(
                text = helperText,
                color = BracketCloudText,
                fontSize = 10.sp,
                lineHeight = 15.sp
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(9.dp),
                color = BracketCloudRaised,
                border = BorderStroke(1.dp, BracketCloudBorder)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // The text turns red when the message contains "ERROR" or "WARNING", the words
                    // used in the failure messages set by this file.
                    Text(
                        text = message,
                        color = if ("ERROR" in message || "WARNING" in message) BracketCloudRed else BracketCloudGreen,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Only the first 18 characters of the id are shown.
                    tournamentId?.let { id ->
                        Text(
                            text = "TOURNAMENT • ${id.take(18)}",
                            color = BracketCloudMuted,
                            fontSize = 8.sp
                        )
                    }
                }
            }

            if (!linked) {
                // The enabled check only mirrors the guards. startCloudSync checks the session and
                // profile again and reports why it stops. The id is written to preferences and to
                // state together; setting the state starts observing the tournament, while pushes
                // stay blocked because seeding is still true.
                Button(
                    onClick = {
                        startCloudSync(
                            session = session,
                            matches = matches,
                            tournamentRepository = tournamentRepository,
                            preferencesUpdate = {
                                preferences.edit().putString(
                                    "tournamentId",
                                    it
                                ).apply()
                                tournamentId = it
                            },
                            setSeeding = { seeding = it },
                            setMessage = { message = it }
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    enabled = session != null && session.profileComplete && !seeding,
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BracketCloudGreen,
                        contentColor = Color.Black
                    )
                ) {
                    Text(
                        text = if (seeding) "CREATING CLOUD BRACKET…" else "START CLOUD BRACKET SYNC",
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            } else {
                // Unlinks this device only. It clears the stored id and resets cloudState right
                // away so the metrics drop at once. Nothing in the cloud is deleted here.
                OutlinedButton(
                    onClick = {
                        preferences.edit().remove("tournamentId").apply()
                        tournamentId = null
                        cloudState = CloudTournamentState()
                        message = "CLOUD LINK REMOVED FROM THIS DEVICE"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !seeding,
                    shape = RoundedCornerShape(9.dp),
                    border = BorderStroke(1.dp, BracketCloudBorder),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = BracketCloudMuted)
                ) {
                    Text("REMOVE CLOUD LINK")
                }
            }

            Text(
                text = "Safety: this checkpoint stores simulated bracket records only. It does not create payouts, charges or real-money tournament entries.",
                color = BracketCloudMuted,
                fontSize = 8.sp,
                lineHeight = 13.sp
            )
        }
    }
}

/**
 * Tile showing a number over a label. The caller passes the modifier, which carries the weight
 * that splits the row into equal parts.
 */
@Composable
private fun BracketCloudMetric(value: String, label: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(9.dp),
        color = BracketCloudRaised,
        border = BorderStroke(1.dp, BracketCloudBorder)
    ) {
        Column(
            modifier = Modifier.padding(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                color = BracketCloudBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = label,
                color = BracketCloudMuted,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Pill-shaped status label. The very large corner radius rounds the ends fully, and the tint and
 * border are derived from the single colour passed in.
 */
@Composable
private fun BracketCloudBadge(text: String, color: Color) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.60f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = color,
            fontSize = 8.sp,
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * Runs as a chain of callbacks. First it validates, then creates the tournament, stores its id,
 * sets its status and seeds entrants and matches. All panel state changes go through the lambdas
 * passed in.
 */
private fun startCloudSync(
    session: CloudAccountSession?,
    matches: List<BracketCloudMatchSnapshot>,
    tournamentRepository: CloudTournamentRepository,
    preferencesUpdate: (String) -> Unit,
    setSeeding: (Boolean) -> Unit,
    setMessage: (String) -> Unit
) {
    if (session == null) {
        setMessage("SIGN IN FROM PLAYER & TEAM CENTER FIRST")
        return
    }
    if (!session.profileComplete) {
        setMessage("COMPLETE YOUR PLAYER PROFILE FIRST")
        return
    }
    // Entrants are derived from the match list. Fewer than two stops the process before anything
    // is created in the cloud.
    val entrants = BracketCloudSyncContract.entrantSeeds(matches)
    if (entrants.size < 2) {
        setMessage("AT LEAST TWO REAL ENTRANT NAMES ARE REQUIRED")
        return
    }

    setSeeding(true)
    setMessage("CREATING CLOUD TOURNAMENT…")
    tournamentRepository.createTournament(
        session = session,
        input = CloudTournamentInput(
            name = "BilliardHutch World Cloud Bracket Test",
            venue = "BilliardHutch World Simulation",
            city = session.city?.takeIf(String::isNotBlank) ?: "Covington",
            countryCode = session.countryCode?.takeIf(String::isNotBlank) ?: "US",
            format = CloudTournamentFormat.DOUBLE_ELIMINATION,
            maxEntrants = entrants.size.coerceAtLeast(2),
            tableCount = 8,
            defaultRaceTo = 7
        )
    ) { createdId, error ->
        if (createdId == null) {
            // On a failed create, seeding is cleared so the start button works again, and no id is
            // stored.
            setSeeding(false)
            setMessage("CLOUD CREATE ERROR • ${error ?: "UNKNOWN ERROR"}")
            return@createTournament
        }

        // The id is stored before seeding. The link survives even if later writes fail, and
        // hydration can begin once the tournament reports live.
        preferencesUpdate(createdId)
        // This status write is not counted in remainingWrites. Its warning can be overwritten by
        // the final seeding message.
        tournamentRepository.setTournamentStatus(createdId, CloudTournamentStatus.LIVE) { statusError ->
            if (statusError != null) setMessage("STATUS WARNING • $statusError")
        }

        // One count for each entrant and each match. For example, 8 entrants and 7 matches give
        // 15, and the summary appears after the fifteenth callback. A completed match still counts
        // once, because uploadMatch reports only once.
        var remainingWrites = entrants.size + matches.size
        var firstError: String? = null
        // Called once per entrant/match write; reports the outcome after the last one completes.
        fun finishWrite(writeError: String?) {
            // Only the first failure is kept for the summary. Later errors are counted but not
            // reported.
            if (writeError != null && firstError == null) firstError = writeError
            remainingWrites -= 1
            if (remainingWrites <= 0) {
                setSeeding(false)
                setMessage(
                    if (firstError == null) {
                        "CLOUD LIVE • ${entrants.size} ENTRANTS • ${matches.size} MATCHES"
                    } else {
                        "CLOUD LINKED WITH WARNING • $firstError"
                    }
                )
            }
        }

        // Entrant and match writes all start at once without waiting for each other. The shared
        // counter is what detects when the last one has finished.
        entrants.forEach { entrant ->
            tournamentRepository.upsertEntrant(createdId, entrant, ::finishWrite)
        }
        matches.forEach { match ->
            uploadMatch(tournamentRepository, createdId, BracketCloudSyncContract.toCloudInput(match), ::finishWrite)
        }
    }
}

/**
 * Finalizing only completes the score already stored, so a COMPLETE match first goes up LIVE at its
 * final score and is finalized once that write lands.
 */
private fun uploadMatch(
    tournamentRepository: CloudTournamentRepository,
    tournamentId: String,
    input: CloudTournamentMatchInput,
    onComplete: (String?) -> Unit
) {
    // If the LIVE write fails, the final write is skipped. onComplete is called exactly once
    // either way.
    if (input.status == CloudTournamentMatchStatus.COMPLETE) {
        tournamentRepository.upsertMatch(tournamentId, input.copy(status = CloudTournamentMatchStatus.LIVE)) { error ->
            if (error == null) tournamentRepository.upsertMatch(tournamentId, input, onComplete) else onComplete(error)
        }
    } else {
        // Any status other than COMPLETE is written in a single upsert.
        tournamentRepository.upsertMatch(tournamentId, input, onComplete)
    }
}
