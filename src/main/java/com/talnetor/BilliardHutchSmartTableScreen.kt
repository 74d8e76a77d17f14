/*
 * Shows a screen that turns a Smart Table code into the signed-in player's match at that table,
 * taking the code from the camera scanner, the typed field or the launch input. Account and match
 * data arrive through observer callbacks, each registered inside a DisposableEffect that hands
 * back the observer's stop function. Every entry path goes through resolveSmartTable, which parses
 * the raw value, reports progress through setter lambdas and stores the table the client returns.
 * On each recomposition the contract pairs that table with the player's matches to get a
 * resolution status and an assignment. The arrival, Vision and Go Live actions appear only when
 * the status is MATCH_FOUND and an assignment was found.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * All screen state lives here, and the three navigation lambdas are called only from user actions:
 * the back gesture or button, and the two match buttons.
 */
@Composable
fun BilliardHutchSmartTableScreen(
    initialInput: String? = null,
    onBack: () -> Unit,
    onOpenVision: (BilliardHutchMatchIdentity) -> Unit,
    onGoLive: (BilliardHutchLiveMatchLink) -> Unit
) {
    // The system back gesture takes the same path as the bottom button.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // remember keeps one instance of each repository and client across recompositions. The scanner
    // is keyed on context, so a new context builds a new scanner.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val matchRepository = remember { CloudMyMatchRepository() }
    val smartTableClient = remember { BilliardHutchSmartTableClient() }
    val smartTableScanner = remember(context) { BilliardHutchSmartTableScanner(context) }

    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var matchState by remember { mutableStateOf(CloudMyMatchState(loading = false)) }
    // The 180-character cap matches the text field and resolveSmartTable. For example, a pasted
    // 200-character link keeps only its first 180 characters. The value is saveable, so it
    // survives recreation.
    var rawCode by rememberSaveable { mutableStateOf(initialInput.orEmpty().take(180)) }
    // This is plain remember, so the resolved table is not saved across recreation. The code field
    // keeps its text, but the table has to be resolved again.
    var resolvedTable by remember { mutableStateOf<BilliardHutchResolvedTable?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var resolving by remember { mutableStateOf(false) }
    // Because this is keyed on initialInput, a different launch input resets the flag to false and
    // allows one new automatic resolve. Saving it keeps a rotation from resolving the same input
    // twice.
    var launchProcessed by rememberSaveable(initialInput) { mutableStateOf(false) }
    // The starting text depends on whether a link came in at launch. It is saveable, so the last
    // status survives recreation.
    var message by rememberSaveable {
        mutableStateOf(
            if (initialInput.isNullOrBlank()) {
                "Scan the QR on your BilliardHutch Smart Table."
            } else {
                "BILLIARDHUTCH TABLE LINK RECEIVED • SIGN IN TO CONFIRM YOUR MATCH"
            }
        )
    }

    // observeAccount returns a stop function, and passing it to onDispose removes the listener
    // when the screen leaves composition.
    DisposableEffect(accountRepository) {
        val stop = accountRepository.observeAccount { accountState = it }
        onDispose(stop)
    }
    // These are derived again on every recomposition and are all null unless the account is
    // SignedIn.
    val signedIn = accountState as? CloudAccountState.SignedIn
    val session = signedIn?.session
    val uid = session?.uid
    val playerId = session?.playerId
    // The keys are uid and playerId, not the session object. A new session with the same uid and
    // playerId keeps the observer that is already running, which still holds the earlier session.
    DisposableEffect(matchRepository, uid, playerId) {
        // When signed out, the match list is cleared and there is nothing to stop, so onDispose
        // does nothing.
        if (session == null) {
            matchState = CloudMyMatchState(loading = false)
            onDispose { }
        } else {
            val stop = matchRepository.observeMyMatches(session) { matchState = it }
            onDispose(stop)
        }
    }

    // A table link handed in at launch is resolved once, as soon as a player is signed in.
    LaunchedEffect(initialInput, uid, launchProcessed) {
        // launchProcessed is also a key of this effect, so setting it to true restarts the effect,
        // and the new run fails this guard. resolveSmartTable is not a suspend function, so it
        // finishes before that restart happens.
        if (!initialInput.isNullOrBlank() && session != null && !launchProcessed) {
            launchProcessed = true
            resolveSmartTable(
                smartTableClient = smartTableClient,
                setResolving = { resolving = it },
                setResolvedTable = { resolvedTable = it },
                setRawCode = { rawCode = it },
                setMessage = { message = it },
                rawValue = initialInput
            )
        }
    }

    // This is recomputed on every recomposition, so a new match list or a change of player updates
    // the result without another scan. It is null until a table is resolved.
    val resolution = resolvedTable?.let { resolved ->
        BilliardHutchSmartTableContract.resolveAssignedMatch(
            resolved,
            playerId.orEmpty(),
            BilliardHutchSmartTableContract.candidatesFrom(matchState.matches)
        )
    }
    // findAssignment is called even when the resolution is null, so it receives a null identity
    // whenever no table has been resolved.
    val matchedAssignment = BilliardHutchSmartTableContract.findAssignment(
        matchState.matches,
        resolution?.matchIdentity
    )

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF030705)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "SMART TABLE QR™",
                color = Color(0xFFF5F8F6),
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "SCAN TABLE → LOAD MATCH → HUTCH VISION → GO LIVE",
                color = Color(0xFF49E58B),
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )

            // Only the SignedIn branch shows the scan and entry controls, and the status card
            // below is shown in every state.
            when (accountState) {
                CloudAccountState.Loading -> CircularProgressIndicator(color = Color(0xFF49E58B))
                CloudAccountState.SignedOut -> SmartTableMessage(
                    title = "SIGN IN REQUIRED",
                    body = "Smart Table only auto-loads a match after BilliardHutch can confirm the signed-in player is actually assigned to that physical table.",
                    accent = Color(0xFFFFC857)
                )
                is CloudAccountState.SignedIn -> {
                    // The previous table is cleared before the camera opens so that its match
                    // actions disappear. The button is disabled while scanning or resolving, so
                    // scans cannot overlap.
                    Button(
                        onClick = {
                            scanning = true
                            resolvedTable = null
                            message = "POINT THE CAMERA AT THE BILLIARDHUTCH TABLE QR"
                            smartTableScanner.scan { scannedValue, error ->
                                scanning = false
                                if (scannedValue != null) {
                                    resolveSmartTable(
                                        smartTableClient = smartTableClient,
                                        setResolving = { resolving = it },
                                        setResolvedTable = { resolvedTable = it },
                                        setRawCode = { rawCode = it },
                                        setMessage = { message = it },
                                        rawValue = scannedValue
                                    )
                                } else {
                                    message = error ?: "SMART TABLE QR WAS NOT READ"
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 88.dp),
                        enabled = !scanning && !resolving,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF49E58B),
                            contentColor = Color(0xFF031108)
                        )
                    ) {
                        Text(
                            text = if (scanning) "CAMERA OPEN…" else "SCAN TABLE QR",
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Text(
                        text = "Point your phone at the QR sticker on the pool table. BilliardHutch will confirm the permanent table identity before loading any match.",
                        color = Color(0xFFF5F8F6),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 24.sp
                    )

                    Text(
                        text = "CAN'T SCAN? ENTER THE CODE",
                        color = Color(0xFFA6B3AA),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Each edit clears the resolved table, so the match actions stay hidden until
                    // the edited code is loaded.
                    OutlinedTextField(
                        value = rawCode,
                        onValueChange = {
                            rawCode = it.take(180)
                            resolvedTable = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Smart Table code") },
                        placeholder = { Text("Paste the Smart Table link or code") },
                        singleLine = true
                    )
                    // The button requires non-blank text. resolveSmartTable trims the value before
                    // storing it.
                    OutlinedButton(
                        onClick = {
                            resolveSmartTable(
                                smartTableClient = smartTableClient,
                                setResolving = { resolving = it },
                                setResolvedTable = { resolvedTable = it },
                                setRawCode = { rawCode = it },
                                setMessage = { message = it },
                                rawValue = rawCode
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp),
                        enabled = !scanning && !resolving && rawCode.isNotBlank(),
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(1.5.dp, Color(0xFF49E58B))
                    ) {
                        Text(
                            text = if (resolving) "CONFIRMING TABLE…" else "LOAD ENTERED CODE",
                            color = Color(0xFF49E58B),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                    }

                    // This spinner covers the time between the resolve request and the client's
                    // callback.
                    if (resolving) {
                        CircularProgressIndicator(color = Color(0xFF61B8FF))
                    }

                    // Copying the state into a local val lets Kotlin smart-cast it to non-null.
                    val table = resolvedTable
                    if (table != null) {
                        SmartTableMessage(
                            title = table.tableDisplayName.uppercase(java.util.Locale.ROOT),
                            body = table.venueName,
                            accent = Color(0xFF61B8FF)
                        )
                        // The status is null only when no resolution exists, and in that case just
                        // the table card is shown.
                        when (resolution?.status) {
                            BilliardHutchSmartTableResolutionStatus.MATCH_FOUND -> {
                                val match = matchedAssignment
                                // If the status is MATCH_FOUND but findAssignment returned null,
                                // nothing is drawn below the table card.
                                if (match != null) {
                                    SmartTableMessage(
                                        title = "YOUR MATCH IS HERE",
                                        body = "${match.playerOneName} vs ${match.playerTwoName} • ${match.game} • Race to ${match.raceTo}",
                                        accent = Color(0xFF49E58B)
                                    )
                                    Button(
                                        onClick = {
                                            session?.let { currentSession ->
                                                matchRepository.submitPlayerUpdate(currentSession, match, "PLAYER_ARRIVED", "Smart Table confirmed player arrival at ${table.tableDisplayName}") { error ->
                                                    message = error ?: "I'M HERE • SENT TO MATCH CONTROL"
                                                }
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF49E58B), contentColor = Color(0xFF031108))
                                    ) { Text("I'M HERE • DIRECT TO MATCH CONTROL", fontSize = 19.sp, fontWeight = FontWeight.Black) }
                                    Button(
                                        onClick = { onOpenVision(match.matchIdentity) },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5D8FEA), contentColor = Color.White)
                                    ) { Text("OPEN MY MATCH IN HUTCH VISION", fontSize = 19.sp, fontWeight = FontWeight.Black) }
                                    OutlinedButton(
                                        onClick = { onGoLive(match.toLiveMatchLink()) },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 66.dp),
                                        border = BorderStroke(2.dp, Color(0xFFFFC857))
                                    ) { Text("GO LIVE • HOST STAYS IN CONTROL", color = Color(0xFFFFC857), fontSize = 17.sp, fontWeight = FontWeight.Black) }
                                }
                            }
                            BilliardHutchSmartTableResolutionStatus.NO_ASSIGNED_MATCH -> SmartTableMessage(
                                title = "TABLE CONFIRMED • NO MATCH ASSIGNED",
                                body = "BilliardHutch will not guess from player names or a table label. Check My Match or ask the director to assign the match to this Smart Table.",
                                accent = Color(0xFFFFC857)
                            )
                            BilliardHutchSmartTableResolutionStatus.AMBIGUOUS_MATCH -> SmartTableMessage(
                                title = "MORE THAN ONE MATCH MATCHED",
                                body = "BilliardHutch stopped instead of guessing. Match Control must resolve the assignment before Vision or streaming starts.",
                                accent = Color(0xFFE36A5D)
                            )
                            BilliardHutchSmartTableResolutionStatus.TABLE_INACTIVE -> SmartTableMessage(
                                title = "TABLE CODE INACTIVE",
                                body = "This Smart Table code has been disabled or replaced.",
                                accent = Color(0xFFE36A5D)
                            )
                            null -> Unit
                        }
                    }
                }
            }

            // The status card stays visible in every account state, so scanner and resolver
            // messages also show while signed out.
            SmartTableMessage(
                title = "STATUS",
                body = message,
                accent = Color(0xFF61B8FF)
            )
            // This note is shown for every account state.
            Text(
                text = "The QR only identifies the physical table. Player and match data are resolved separately, and BilliardHutch refuses to guess when the assignment does not match exactly.",
                color = Color(0xFFA6B3AA),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
            // Same callback as the system back gesture.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("BACK TO BILLIARDHUTCH", color = Color(0xFFF5F8F6), fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * Steps run in a fixed order. Parsing comes first, and an invalid value only clears the table and
 * sets an error, leaving rawCode and the resolving flag unchanged. A valid value stores the
 * trimmed raw text, turns on resolving, clears the old table and then asks the client.
 */
private fun resolveSmartTable(
    smartTableClient: BilliardHutchSmartTableClient,
    setResolving: (Boolean) -> Unit,
    setResolvedTable: (BilliardHutchResolvedTable?) -> Unit,
    setRawCode: (String) -> Unit,
    setMessage: (String) -> Unit,
    rawValue: String
) {
    val parsed = BilliardHutchSmartTableContract.parseInput(rawValue)
    if (parsed == null) {
        setResolvedTable(null)
        setMessage("THAT QR IS NOT A VALID BILLIARDHUTCH SMART TABLE CODE")
        return
    }
    // Trimming happens before the cap, so leading or trailing spaces do not use up any of the 180
    // characters. For example, " CODE " is stored as "CODE".
    setRawCode(rawValue.trim().take(180))
    setResolving(true)
    setResolvedTable(null)
    setMessage("SMART TABLE QR ACCEPTED • CONFIRMING TABLE…")
    // The callback always turns resolving off and stores whatever table came back, including null.
    // If an error is reported, it is shown instead of the confirmation, even when a table is also
    // returned.
    smartTableClient.resolve(parsed) { table, error ->
        setResolving(false)
        setResolvedTable(table)
        setMessage(error ?: "SMART TABLE CONFIRMED")
    }
}

/**
 * The accent colour is used for both the border and the title, which sets the tone of each card:
 * green for success, amber for warnings, red for blocks and blue for information.
 */
@Composable
private fun SmartTableMessage(title: String, body: String, accent: Color) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF0D1711),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(body, color = Color(0xFFF5F8F6), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        }
    }
}
