/*
 * Renders the League Command screen where a director picks a venue, names a physical pool table
 * and creates a permanent Smart Table with a QR locator, then manages that table's QR afterwards.
 * The top-level composable subscribes to two repositories: one streams league operations (venues
 * and their camera-guide table ids) and one streams the league's managed tables. Every list and
 * count is derived from those two snapshots on each recomposition. User actions call the manager
 * repository, and its callbacks write back into a shared saving flag and action message. That one
 * flag gates every create, print, rotate, revoke and reissue button, so no second write can start
 * from this screen until the pending callback runs.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * League Command screen for permanent physical Smart Tables and their QR
 * locators. The printed QR may rotate or be reissued, but the permanent table
 * identity stays attached to the real physical pool table.
 */
@Composable
fun BilliardHutchSmartTableManagerScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit,
) {
    // Both repositories are remembered without keys, so the same instances live for as long as
    // this screen stays in composition. The effects below key on them together with the league id.
    val operationsRepository = remember { CloudLeagueOperationsRepository() }
    val managerRepository = remember { BilliardHutchSmartTableManagerRepository() }
    val uriHandler = LocalUriHandler.current
    // Keyed on the league id, so switching to another league discards the old snapshots and starts
    // from the default states until the new listeners deliver. The venue choice, typed name and
    // action message use rememberSaveable with the same key. They survive configuration changes
    // but reset for a different league.
    var operations by remember(league.leagueId) { mutableStateOf(CloudLeagueOperationsState()) }
    var managerState by remember(league.leagueId) { mutableStateOf(BilliardHutchSmartTableManagerState()) }
    var selectedVenueId by rememberSaveable(league.leagueId) { mutableStateOf("") }
    var tableName by rememberSaveable(league.leagueId) { mutableStateOf("") }
    // Plain remember, so this flag is not restored after recreation and starts false again. Every
    // action sets it true before calling the repository, and that action's callback sets it false.
    var saving by remember { mutableStateOf(false) }
    var actionMessage by rememberSaveable(league.leagueId) { mutableStateOf<String?>(null) }

    // The keys make Compose run the previous onDispose, stopping the old league's listener, before
    // subscribing for a new league id. observeLeague returns a stop function that goes straight to
    // onDispose, and each snapshot it emits replaces operations whole.
    DisposableEffect(operationsRepository, league.leagueId) {
        val stop = operationsRepository.observeLeague(league.leagueId) { operations = it }
        onDispose(stop)
    }
    // observeLeagueTables returns a nullable handle, so disposal removes it only if one was
    // returned. Each emission replaces managerState whole.
    DisposableEffect(managerRepository, league.leagueId) {
        val stop = managerRepository.observeLeagueTables(league.leagueId) { managerState = it }
        onDispose { stop?.remove() }
    }
    // Reruns whenever the venue list changes but only fills an empty selection, so a venue the
    // user picked stays selected across later snapshots. With no venues it stores an empty string,
    // leaving nothing selected.
    LaunchedEffect(operations.venues) {
        if (selectedVenueId.isBlank()) {
            selectedVenueId = operations.venues.firstOrNull()?.venueId.orEmpty()
        }
    }

    // If the saved id matches no venue in the current snapshot, for example an id restored for a
    // venue no longer listed, selectedVenue is null and the create button below stays disabled.
    val selectedVenue = operations.venues.firstOrNull { it.venueId == selectedVenueId }
    // Active and inactive are complementary filters over the same list, so every table lands in
    // exactly one of the two sections.
    val activeTables = managerState.tables.filter { it.active }
    val inactiveTables = managerState.tables.filterNot { it.active }
    val retiredCount = managerState.revokedLocatorCount
    val venuesById = operations.venues.associateBy { it.venueId }
    // A table counts as ready only when its own venue lists its table id among the camera-guide
    // ids. A table whose venue is missing from the snapshot counts as not ready. Example: three
    // active tables, two of them listed by their venues, gives 2.
    val activeTablesReadyForLeagueNight = activeTables.count { table ->
        venuesById[table.venueId]?.cameraProfileTableIds?.contains(table.tableId) == true
    }

    Surface(modifier = Modifier.fillMaxSize(), color = LeagueCommandBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The back button is never disabled, so the screen can be left while a request is
            // pending.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, LeagueCommandGold),
            ) { Text("BACK TO LEAGUE OPERATIONS", fontSize = 17.sp, fontWeight = FontWeight.Black) }

            Text("SMART TABLE MANAGER™", color = LeagueCommandText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(league.name.uppercase(), color = LeagueCommandGold, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
                "Pick a real pool room, name the physical table, and BilliardHutch creates the permanent table identity and safe QR locator.",
                color = LeagueCommandMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )

            // The title and colour follow the message prefix. Only messages starting with SUCCESS
            // are green; validation messages and repository error strings all show red under the
            // manager title.
            actionMessage?.let { message ->
                ManagerNotice(
                    title = if (message.startsWith("SUCCESS")) "SUCCESS" else "SMART TABLE MANAGER",
                    body = message,
                    accent = if (message.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed,
                )
            }

            when {
                // Order matters here. Loading hides the form, a load error is shown before the
                // empty-venue check, and the creation form appears only once at least one venue
                // exists.
                operations.loading -> CircularProgressIndicator(color = LeagueCommandGreen)
                // operations is a delegated state variable, so the null check above does not
                // smart-cast errorMessage, and the elvis supplies a non-null body.
                operations.errorMessage != null -> ManagerNotice(
                    title = "VENUES COULD NOT LOAD",
                    body = operations.errorMessage ?: "",
                    accent = LeagueCommandRed,
                )
                operations.venues.isEmpty() -> ManagerNotice(
                    title = "ADD A POOL ROOM FIRST",
                    body = "League Command needs at least one real venue before a permanent Smart Table can be issued.",
                    accent = LeagueCommandGold,
                )
                else -> {
                    Text("1. CHOOSE THE POOL ROOM", color = LeagueCommandGold, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    // Tapping a venue selects it and clears any earlier result or validation
                    // message, since that message may concern another venue. These buttons are not
                    // gated on saving.
                    operations.venues.forEach { venue ->
                        val selected = venue.venueId == selectedVenueId
                        OutlinedButton(
                            onClick = {
                                selectedVenueId = venue.venueId
                                actionMessage = null
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(
                                if (selected) 2.dp else 1.dp,
                                if (selected) LeagueCommandGreen else LeagueCommandBorder,
                            ),
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(venue.displayName.uppercase(), color = if (selected) LeagueCommandGreen else LeagueCommandText, fontSize = 18.sp, fontWeight = FontWeight.Black)
                                // Shows the venue's stated table count beside the number of its
                                // tables with saved camera guides. The two numbers come from
                                // different fields and need not match.
                                Text(
                                    "${venue.city}, ${venue.regionCode} • ${venue.tableCount} TABLES • ${venue.cameraProfileTableIds.size} CAMERA GUIDES",
                                    color = LeagueCommandMuted,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    Text("2. NAME THE PHYSICAL TABLE", color = LeagueCommandGold, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    // Input is cut to its first 80 characters on every change, so a 100-character
                    // paste keeps 80. Trimming happens only when the create button is pressed.
                    OutlinedTextField(
                        value = tableName,
                        onValueChange = { tableName = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Smart Table name") },
                        placeholder = { Text("Table 1 or Final A Table") },
                        singleLine = true,
                    )

                    // Validation runs entirely on the current local snapshots before any
                    // repository call. The duplicate search is limited to the chosen venue and
                    // compares the contract's registry keys rather than raw text, so two names
                    // that produce the same key count as one physical table.
                    Button(
                        onClick = {
                            val venue = selectedVenue
                            val cleanName = tableName.trim()
                            val incomingRegistryKey = BilliardHutchSmartTableContract.tableNameRegistryKey(cleanName)
                            val existingNamedPhysicalTable = managerState.tables.firstOrNull { table ->
                                table.venueId == venue?.venueId &&
                                    BilliardHutchSmartTableContract.tableNameRegistryKey(table.tableDisplayName) == incomingRegistryKey
                            }
                            when {
                                // The first failing check sets the message, in this order: missing
                                // venue, blank name, a non-blank name whose registry key is blank,
                                // an active table with the same key, then an inactive one. The
                                // inactive case is sent to the reissue flow instead of creating a
                                // second identity.
                                venue == null -> actionMessage = "CHOOSE A POOL ROOM"
                                cleanName.isBlank() -> actionMessage = "TABLE NAME IS REQUIRED"
                                incomingRegistryKey.isBlank() -> actionMessage = "TABLE NAME NEEDS A LETTER OR NUMBER"
                                // venue is a local val already checked against null in the first
                                // branch, so it is smart-cast here and displayName needs no safe
                                // call.
                                existingNamedPhysicalTable?.active == true ->
                                    actionMessage = "${existingNamedPhysicalTable.tableDisplayName.uppercase()} ALREADY HAS A PERMANENT SMART TABLE ID AT ${venue.displayName.uppercase()}"
                                existingNamedPhysicalTable != null ->
                                    actionMessage = "${existingNamedPhysicalTable.tableDisplayName.uppercase()} ALREADY HAS A PRESERVED PERMANENT TABLE ID • USE REISSUE QR BELOW"
                                else -> {
                                    // The message is cleared before the call so an older result
                                    // does not stay on screen while the request is pending.
                                    saving = true
                                    actionMessage = null
                                    // The callback always resets the saving flag and shows an
                                    // error string as-is. On success it clears the name field so
                                    // the next table can be typed. A failure keeps the typed name
                                    // for another try, and if both values are null only the flag
                                    // changes.
                                    managerRepository.createTable(league.leagueId, venue.venueId, venue.displayName, cleanName) { table, error ->
                                        saving = false
                                        if (error != null) {
                                            actionMessage = error
                                        } else if (table != null) {
                                            tableName = ""
                                            actionMessage = "SUCCESS • ${table.tableDisplayName.uppercase()} IS SMART TABLE READY"
                                        }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
                        enabled = !saving && selectedVenue != null,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LeagueCommandGreen, contentColor = Color.White),
                    ) { Text(if (saving) "CREATING SMART TABLE…" else "CREATE SMART TABLE + QR", fontSize = 21.sp, fontWeight = FontWeight.Black) }
                }
            }

            Text("ACTIVE SMART TABLES", color = LeagueCommandGold, fontSize = 24.sp, fontWeight = FontWeight.Black)
            // The readiness summary appears only when the table list has loaded without error and
            // holds at least one active table. Example: 3 active with 2 guides reads "3 active
            // Smart Tables • 2 Vision camera guides ready" in blue. With 1 active and 1 guide the
            // text is singular and the accent turns green, because every active table is ready.
            if (!managerState.loading && managerState.errorMessage == null && activeTables.isNotEmpty()) {
                ManagerNotice(
                    title = "LEAGUE-NIGHT READINESS",
                    body = "${activeTables.size} active Smart Table${if (activeTables.size == 1) "" else "s"} • $activeTablesReadyForLeagueNight Vision camera guide${if (activeTablesReadyForLeagueNight == 1) "" else "s"} ready. Tables without a saved guide can still scan, schedule and stream; the first league-director Vision calibration can teach the preferred framing.",
                    accent = if (activeTablesReadyForLeagueNight == activeTables.size) LeagueCommandGreen else LeagueCommandBlue,
                )
            }
            when {
                // Same precedence as the venue section: loading, then error, then empty, then the
                // cards.
                managerState.loading -> CircularProgressIndicator(color = LeagueCommandGreen)
                managerState.errorMessage != null -> ManagerNotice(
                    title = "SMART TABLES COULD NOT LOAD",
                    body = managerState.errorMessage ?: "",
                    accent = LeagueCommandRed,
                )
                // No accent is passed, so this notice uses the default gold. Its wording depends
                // on whether preserved inactive tables exist, pointing to reissue rather than
                // creation.
                activeTables.isEmpty() -> ManagerNotice(
                    title = "NO ACTIVE SMART TABLES",
                    body = if (inactiveTables.isEmpty()) {
                        "Create the first permanent table identity above."
                    } else {
                        "Your permanent table IDs are preserved below. Reissue a QR to reactivate one."
                    },
                )
                else -> activeTables.forEach { table ->
                    val venue = venuesById[table.venueId]
                    // Each card gets the shared saving flag as busy, so one pending action
                    // disables the buttons on every card and the create button together.
                    ManagedSmartTableCard(
                        table = table,
                        hasCameraGuide = venue?.cameraProfileTableIds?.contains(table.tableId) == true,
                        busy = saving,
                        onPrint = {
                            uriHandler.openUri("https://pool-league.example/smart-table-print.html?locator=${table.publicLocator}")
                        },
                        onRotate = {
                            saving = true
                            managerRepository.rotateLocator(table) { replacement, error ->
                                saving = false
                                // A returned error wins over the replacement, and a replacement
                                // alone produces the success text. If both are null, the message
                                // is cleared.
                                actionMessage = error ?: replacement?.let {
                                    "SUCCESS • NEW QR ISSUED FOR ${it.tableDisplayName.uppercase()} • OLD QR REVOKED"
                                }
                            }
                        },
                        onRevoke = {
                            saving = true
                            managerRepository.revokeLocator(table) { error ->
                                saving = false
                                // Revoke reports only an error, so a null error is always shown as
                                // success.
                                actionMessage = error ?: "SUCCESS • ${table.tableDisplayName.uppercase()} QR REVOKED • PERMANENT TABLE ID PRESERVED"
                            }
                        },
                    )
                }
            }

            // Rendered independently of the active-list branch above, so preserved tables stay
            // visible even while the active section shows its empty notice.
            if (inactiveTables.isNotEmpty()) {
                Text("INACTIVE SMART TABLES", color = LeagueCommandGold, fontSize = 24.sp, fontWeight = FontWeight.Black)
                ManagerNotice(
                    title = "PERMANENT IDENTITY PRESERVED",
                    body = "Reissuing creates a new safe QR for the same physical table. The permanent table ID, scheduled-match identity, and any saved Camera Profile remain attached.",
                    accent = LeagueCommandBlue,
                )
                inactiveTables.forEach { table ->
                    val venue = venuesById[table.venueId]
                    // Reissue follows the same saving-flag and message pattern as rotate. The
                    // camera-guide flag is again read from the table's venue in the current
                    // operations snapshot.
                    InactiveSmartTableCard(
                        table = table,
                        hasCameraGuide = venue?.cameraProfileTableIds?.contains(table.tableId) == true,
                        busy = saving,
                        onReissue = {
                            saving = true
                            managerRepository.reissueLocator(table) { replacement, error ->
                                saving = false
                                actionMessage = error ?: replacement?.let {
                                    "SUCCESS • ${it.tableDisplayName.uppercase()} QR REISSUED • SAME PERMANENT TABLE ID"
                                }
                            }
                        },
                    )
                }
            }

            // Hidden at zero. The plural suffix makes 1 read "QR CODE" and 2 read "QR CODES".
            if (retiredCount > 0) {
                Text(
                    "$retiredCount REVOKED / REPLACED QR CODE${if (retiredCount == 1) "" else "S"} RETAINED IN HISTORY",
                    modifier = Modifier.fillMaxWidth(),
                    color = LeagueCommandMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
            }
            Text(
                "THE QR NEVER CONTAINS PLAYER OR MATCH DATA • ROTATING OR REISSUING A QR DOES NOT CHANGE THE PERMANENT TABLE ID • A SAVED CAMERA GUIDE NEVER REPLACES FRESH MATCH CALIBRATION",
                modifier = Modifier.fillMaxWidth(),
                color = LeagueCommandMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
        }
    }
}

/**
 * Card for one active table. It renders the readiness state and raises print, rotate and revoke
 * through callbacks; it holds no state and calls no repository.
 */
@Composable
private fun ManagedSmartTableCard(
    table: BilliardHutchManagedSmartTable,
    hasCameraGuide: Boolean,
    busy: Boolean,
    onPrint: () -> Unit,
    onRotate: () -> Unit,
    onRevoke: () -> Unit,
) {
    // The readiness contract turns the table plus the caller's camera-guide flag into a level,
    // title and detail. This card only renders them.
    val state = BilliardHutchSmartTableReadinessContract.evaluate(table, hasCameraGuide)
    // The when is used as a value over the enum with no else branch, so these three branches must
    // cover every readiness level.
    val accent = when (state.level) {
        BilliardHutchSmartTableReadinessLevel.ATTENTION -> LeagueCommandRed
        BilliardHutchSmartTableReadinessLevel.CONNECTED -> LeagueCommandBlue
        BilliardHutchSmartTableReadinessLevel.VISION_GUIDE_READY -> LeagueCommandGreen
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(2.dp, accent),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(table.tableDisplayName.uppercase(), color = accent, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Text(table.venueName, color = LeagueCommandText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("PERMANENT TABLE ID • ${table.tableId}", color = LeagueCommandMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFF0A100D),
                border = BorderStroke(1.dp, accent),
            ) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(state.title, color = accent, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text(state.detail, color = LeagueCommandText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                }
            }
            // The public URL is shown as plain text only. The print button below is what opens a
            // page.
            Text(table.publicUrl, color = LeagueCommandGold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // Printing is also disabled while busy, even though the caller's print action changes
            // no state.
            Button(
                onClick = onPrint,
                modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LeagueCommandGold, contentColor = Color.Black),
            ) { Text("OPEN PERMANENT QR PRINT VIEW", fontWeight = FontWeight.Black) }
            // Rotate and revoke share one row with equal weights, so each takes half the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onRotate,
                    modifier = Modifier.weight(1f).heightIn(min = 58.dp),
                    enabled = !busy,
                    border = BorderStroke(1.dp, LeagueCommandBlue),
                ) { Text("ROTATE QR", fontWeight = FontWeight.Black) }
                OutlinedButton(
                    onClick = onRevoke,
                    modifier = Modifier.weight(1f).heightIn(min = 58.dp),
                    enabled = !busy,
                    border = BorderStroke(1.dp, LeagueCommandRed),
                ) { Text("REVOKE QR", fontWeight = FontWeight.Black) }
            }
        }
    }
}

/**
 * Card for one inactive table, whose only action is reissuing a new locator through the callback.
 */
@Composable
private fun InactiveSmartTableCard(
    table: BilliardHutchManagedSmartTable,
    hasCameraGuide: Boolean,
    busy: Boolean,
    onReissue: () -> Unit,
) {
    // Inactive cards always use the red border whatever the camera-guide state. Only the status
    // line below changes colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(2.dp, LeagueCommandRed),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(table.tableDisplayName.uppercase(), color = LeagueCommandRed, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Text(table.venueName, color = LeagueCommandText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("PERMANENT TABLE ID • ${table.tableId}", color = LeagueCommandMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // hasCameraGuide is computed by the caller from the venue's camera-guide ids, so it
            // reflects the venue snapshot rather than a field of the table.
            Text(
                if (hasCameraGuide) "QR INACTIVE • CAMERA GUIDE PRESERVED" else "QR INACTIVE • CAMERA GUIDE NOT SET",
                color = if (hasCameraGuide) LeagueCommandGreen else LeagueCommandGold,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "The old printed QR remains inactive. Reissue creates a brand-new locator while keeping this physical table's permanent identity.",
                color = LeagueCommandText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Button(
                onClick = onReissue,
                modifier = Modifier.fillMaxWidth().heightIn(min = 66.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LeagueCommandBlue, contentColor = Color.White),
            ) { Text("REISSUE NEW QR FOR THIS TABLE", fontWeight = FontWeight.Black) }
        }
    }
}

/**
 * Shared title-and-body card for every status, error and success message on this screen. Callers
 * that pass no accent get gold.
 */
@Composable
private fun ManagerNotice(title: String, body: String, accent: Color = LeagueCommandGold) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(1.dp, accent),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(body, color = LeagueCommandText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
        }
    }
}
