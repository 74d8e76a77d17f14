/*
 * Shows the signed-in player's next assigned match, driven by two listener subscriptions. The
 * account repository pushes a CloudAccountState, and once a session is signed in, the match
 * repository pushes a CloudMyMatchState for that session. CloudMyMatchScreen picks either a
 * centered status message or the full assignment view from those two states, in a fixed priority
 * order. CloudAssignedMatchContent ticks a clock each second for the countdown, shows table,
 * opponent and event details, and sends check-in and director requests through the same match
 * repository, one request at a time. formatCloudMatchCountdown turns remaining milliseconds into
 * clock text.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shared palette for every composable below. By use, red marks load errors and LIVE, green marks
 * READY, success messages and the countdown, gold is the default title accent, and blue covers the
 * other statuses and the GO LIVE button.
 */
private val CloudMatchBackground = Color(0xFF020504)
private val CloudMatchPanel = Color(0xFF0D1711)
private val CloudMatchBorder = Color(0xFF294333)
private val CloudMatchGreen = Color(0xFF54B63B)
private val CloudMatchGold = Color(0xFFF4C84B)
private val CloudMatchBlue = Color(0xFF5D8FEA)
private val CloudMatchRed = Color(0xFFFF5964)
private val CloudMatchText = Color(0xFFF6F7F5)
private val CloudMatchMuted = Color(0xFFB6BCB7)

/**
 * Entry composable that chooses what to show from the account state and the match state, and hands
 * a live-match link to onGoLive when the player starts a READY match.
 */
@Composable
fun CloudMyMatchScreen(
    onBack: () -> Unit,
    onGoLive: (BilliardHutchLiveMatchLink) -> Unit = {}
) {
    BackHandler(enabled = false) { onBack() }
    // Both repositories are remembered so recomposition reuses the same instances; they are also
    // effect keys, so a new instance would tear down and redo the subscriptions.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val matchRepository = remember { CloudMyMatchRepository() }
    // Starts in Loading so a spinner shows until the account listener reports for the first time.
    val accountState = remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // Starts not loading, so no match spinner appears while there is no signed-in session.
    val matchState = remember { mutableStateOf(CloudMyMatchState(loading = false)) }

    // observeAccount returns a stop function; handing it to onDispose detaches the listener when
    // this screen leaves composition.
    DisposableEffect(accountRepository) {
        val stop = accountRepository.observeAccount { accountState.value = it }
        onDispose(stop)
    }

    // Null in every account state except SignedIn, which switches the match effect below to its
    // reset branch.
    val accountSession = (accountState.value as? CloudAccountState.SignedIn)?.session
    // Keyed on uid and playerId rather than the session object, so the match subscription restarts
    // only when the signed-in identity changes; on restart the old stop function runs before the
    // new listener is attached.
    DisposableEffect(matchRepository, accountSession?.uid, accountSession?.playerId) {
        val session = accountSession
        if (session == null) {
            // Drops the previous player's match data so it is not shown after sign-out.
            matchState.value = CloudMyMatchState(loading = false)
            onDispose { }
        } else {
            // Each callback replaces the whole match state, so loading, error and nextMatch always
            // come from the same update.
            val stop = matchRepository.observeMyMatches(session) { matchState.value = it }
            onDispose(stop)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = CloudMatchBackground) {
        when (val state = accountState.value) {
            CloudAccountState.Loading -> CloudMyMatchCenteredMessage(
                title = "MY MATCH",
                message = "Checking your BilliardHutch player account…",
                loading = true
            )

            CloudAccountState.SignedOut -> CloudMyMatchCenteredMessage(
                title = "SIGN IN TO SEE MY MATCH",
                message = "Your match assignments are tied to your permanent BilliardHutch player ID. Sign in from Player & Team Center first."
            )

            is CloudAccountState.SignedIn -> {
                val session = state.session
                // Branch order sets priority. An incomplete profile hides any match loading or
                // error. An error is checked before nextMatch, so a failed load is not reported as
                // "no match assigned".
                when {
                    !session.profileComplete -> CloudMyMatchCenteredMessage(
                        title = "FINISH YOUR PLAYER PROFILE",
                        message = "Create your BilliardHutch player ID in Player & Team Center. Once your profile is complete, tournament and league assignments can appear here automatically."
                    )

                    matchState.value.loading -> CloudMyMatchCenteredMessage(
                        title = "MY MATCH",
                        message = "Checking tournament and league assignments for ${session.displayName ?: session.playerId.orEmpty()}…",
                        loading = true
                    )

                    matchState.value.errorMessage != null -> CloudMyMatchCenteredMessage(
                        title = "MY MATCH COULD NOT LOAD",
                        message = matchState.value.errorMessage.orEmpty(),
                        accent = CloudMatchRed
                    )

                    matchState.value.nextMatch == null -> CloudMyMatchCenteredMessage(
                        title = "NO MATCH ASSIGNED YET",
                        message = "You are signed in as ${session.displayName ?: session.playerId.orEmpty()}. When a director assigns your next match, the table and opponent will appear here automatically.",
                        accent = CloudMatchGreen
                    )

                    else -> CloudAssignedMatchContent(
                        session = session,
                        assignment = matchState.value.nextMatch!!,
                        repository = matchRepository,
                        onGoLive = { assignment ->
                            onGoLive(assignment.toLiveMatchLink())
                        }
                    )
                }
            }
        }
    }
}

/**
 * Full-screen centered layout used for every state except an assigned match; with loading set, a
 * spinner sits between the title and the message.
 */
@Composable
private fun CloudMyMatchCenteredMessage(
    title: String,
    message: String,
    accent: Color = CloudMatchGold,
    loading: Boolean = false
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            title,
            color = accent,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        if (loading) {
            CircularProgressIndicator(color = CloudMatchGreen)
            Spacer(Modifier.height(16.dp))
        }
        Text(
            message,
            color = CloudMatchText,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 27.sp
        )
    }
}

/**
 * Assignment view: a per-second countdown, table and opponent, event details, and check-in and
 * director requests sent through the repository with their outcome shown inline.
 */
@Composable
private fun CloudAssignedMatchContent(
    session: CloudAccountSession,
    assignment: CloudMatchAssignment,
    repository: CloudMyMatchRepository,
    onGoLive: (CloudMatchAssignment) -> Unit
) {
    // Holds the current time; each tick recomposes the view and recomputes the countdown.
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Loops until cancelled. The keys restart it for a new assignment or a changed scheduled time,
    // and leaving composition cancels it.
    LaunchedEffect(assignment.assignmentId, assignment.scheduledAtMillis) {
        while (true) {
            nowMillis.longValue = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // rememberSaveable keyed by assignmentId keeps these flags across configuration changes and
    // resets them to false when a different assignment arrives.
    val checkedIn = rememberSaveable(assignment.assignmentId) { mutableStateOf(false) }
    val directorRequested = rememberSaveable(assignment.assignmentId) {
        mutableStateOf(false)
    }
    // Plain remember, not saved: it only blocks a second request while one is in flight in this
    // composition.
    val sendingAction = remember { mutableStateOf(false) }
    val actionMessage = rememberSaveable(assignment.assignmentId) {
        mutableStateOf<String?>(null)
    }
    // Ignores taps while a request is pending, and clears the previous message before sending. A
    // null error in the callback counts as success: onSuccess sets the button's flag and the
    // success text is shown. Otherwise the error text is shown and the flag stays false, so the
    // button can be pressed again.
    val sendAction = { action: String, detail: String, successMessage: String, onSuccess: () -> Unit ->
        if (!sendingAction.value) {
            sendingAction.value = true
            actionMessage.value = null
            repository.submitPlayerUpdate(session, assignment, action, detail) { error ->
                sendingAction.value = false
                if (error == null) {
                    onSuccess()
                    actionMessage.value = successMessage
                } else {
                    actionMessage.value = error
                }
            }
        }
    }
    val playerId = session.playerId.orEmpty()
    val opponent = assignment.opponentFor(playerId)
    // Null when no time is scheduled. For example, 90,000 ms ahead gives "01:30"; at zero or
    // below, takeIf yields null and the countdown panel disappears.
    val countdownMillis = assignment.scheduledAtMillis?.minus(nowMillis.longValue)
    val countdownText = countdownMillis
        ?.takeIf { it > 0L }
        ?.let { formatCloudMatchCountdown(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Text("MY MATCH", color = CloudMatchText, fontSize = 26.sp, fontWeight = FontWeight.Black)
        HorizontalDivider(color = CloudMatchBorder)
        BhTeachingBlurb(
            "WHAT TO DO",
            "Check your table and opponent first. Tap I’M HERE when you arrive. If this is the streamed match, GO LIVE loads the assigned players, race and table automatically."
        )
        // A blank table name is replaced with a pending label rather than leaving the headline
        // empty.
        Text(
            assignment.tableName.ifBlank { "TABLE ASSIGNMENT PENDING" }.uppercase(),
            modifier = Modifier.fillMaxWidth(),
            color = CloudMatchGold,
            fontSize = 48.sp,
            lineHeight = 52.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Text(
            when (assignment.status) {
                CloudMatchAssignmentStatus.LIVE -> "MATCH IS LIVE"
                CloudMatchAssignmentStatus.READY -> "YOU’RE UP NEXT"
                CloudMatchAssignmentStatus.PAUSED -> "MATCH PAUSED"
                CloudMatchAssignmentStatus.WAITING -> "MATCH ASSIGNED"
                CloudMatchAssignmentStatus.COMPLETE -> "MATCH COMPLETE"
                CloudMatchAssignmentStatus.CANCELLED -> "MATCH CANCELLED"
            },
            color = when (assignment.status) {
                CloudMatchAssignmentStatus.LIVE -> CloudMatchRed
                CloudMatchAssignmentStatus.READY -> CloudMatchGreen
                else -> CloudMatchBlue
            },
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        if (countdownText != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = CloudMatchPanel,
                border = BorderStroke(2.dp, CloudMatchGreen)
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        countdownText,
                        color = CloudMatchGreen,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        "UNTIL SCHEDULED MATCH TIME",
                        color = CloudMatchMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = CloudMatchPanel,
            border = BorderStroke(1.dp, CloudMatchBorder)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "${assignment.playerOneName.uppercase()}  VS  ${assignment.playerTwoName.uppercase()}",
                    modifier = Modifier.fillMaxWidth(),
                    color = CloudMatchText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    "YOUR OPPONENT • ${opponent.uppercase()}",
                    modifier = Modifier.fillMaxWidth(),
                    color = CloudMatchGreen,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The event row always shows; the rows below appear only when their field has content, and
        // a race of zero or less is hidden.
        CloudMatchInfoRow("EVENT", assignment.source.name)
        if (assignment.roundLabel.isNotBlank()) CloudMatchInfoRow("ROUND", assignment.roundLabel)
        if (assignment.game.isNotBlank()) CloudMatchInfoRow("GAME", assignment.game)
        if (assignment.raceTo > 0) CloudMatchInfoRow("RACE", "Race to ${assignment.raceTo}")
        if (assignment.venue.isNotBlank()) CloudMatchInfoRow("VENUE", assignment.venue)
        // GO LIVE and its tip appear only while the assignment is READY.
        if (assignment.status == CloudMatchAssignmentStatus.READY) {
            Button(
                onClick = { onGoLive(assignment) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(74.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CloudMatchBlue,
                    contentColor = Color.White
                )
            ) {
                Text("GO LIVE", fontSize = 28.sp, fontWeight = FontWeight.Black)
            }
            BhTeachingBlurb(
                "GO LIVE TIP",
                "Put the streaming phone on the tripod before you start. Once it is framed, leave it alone and use another phone, tablet or computer for scoring."
            )
        }
        BhTeachingBlurb(
            "CHECK-IN",
            "I’M HERE tells Match Control that you reached the table. It does not start the score or the Twitch stream."
        )
        // Disabled after a successful check-in for this assignment, or while any request is in
        // flight.
        Button(
            onClick = {
                sendAction(
                    "PLAYER_ARRIVED",
                    "Player confirmed arrival for ${assignment.matchId}",
                    "CHECK-IN SENT TO MATCH CONTROL"
                ) { checkedIn.value = true }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp),
            enabled = !checkedIn.value && !sendingAction.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = CloudMatchGreen,
                contentColor = Color.White,
                disabledContainerColor = CloudMatchPanel,
                disabledContentColor = CloudMatchGreen
            )
        ) {
            Text(
                if (checkedIn.value) "I’M HERE • SENT" else "I’M HERE",
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )
        }
        // Uses its own flag, so requesting a director does not depend on check-in, but it shares
        // the in-flight block with it.
        OutlinedButton(
            onClick = {
                sendAction(
                    "DIRECTOR_REQUESTED",
                    "Player requested a director for ${assignment.matchId}",
                    "DIRECTOR REQUEST SENT"
                ) { directorRequested.value = true }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = !directorRequested.value && !sendingAction.value,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, CloudMatchGold)
        ) {
            Text(
                if (directorRequested.value) "DIRECTOR REQUESTED" else "REQUEST DIRECTOR",
                color = CloudMatchGold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
        // The border is green whenever the message contains "SENT", which both success texts do,
        // and gold for any other text.
        actionMessage.value?.let { message ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = CloudMatchPanel,
                border = BorderStroke(
                    1.dp,
                    if (message.contains("SENT")) CloudMatchGreen else CloudMatchGold
                )
            ) {
                Text(
                    message,
                    modifier = Modifier.padding(12.dp),
                    color = CloudMatchText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
        Text(
            "PLAYER ID • ${session.playerId}",
            color = CloudMatchMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * A label and value pair drawn on a bordered panel, used for the event detail rows.
 */
@Composable
private fun CloudMatchInfoRow(label: String, value: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = CloudMatchPanel,
        border = BorderStroke(1.dp, CloudMatchBorder)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, color = CloudMatchMuted, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // weight(1f) gives the value all the width the label leaves, end-aligned, so a long
            // value wraps instead of pushing the label out.
            Text(
                value,
                modifier = Modifier.weight(1f),
                color = CloudMatchText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End
            )
        }
    }
}

/**
 * Formats a duration as MM:SS, or HH:MM:SS from one hour up. For example, 3,725,000 ms is 3,725 s,
 * which gives 1 h, 2 min, 5 s, shown as "01:02:05".
 */
fun formatCloudMatchCountdown(milliseconds: Long): String {
    // Negative input is clamped to zero, giving "00:00"; integer division drops the partial
    // second, so 1,999 ms counts as 1 s.
    val totalSeconds = (milliseconds.coerceAtLeast(0L) / 1_000L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    // Hours are not capped: 100 hours or more prints three or more hour digits, since %02d only
    // sets a minimum width.
    return if (hours > 0L) {
        "%02d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
