/*
 * Builds the card where a user gives one league fixture a local date, time, venue and tables, then
 * saves it through CloudLeagueFixtureScheduleRepository. Draft fields live in Compose state keyed
 * by the fixture id. The league's smart tables stream in from a listener and are filtered down to
 * the chosen venue. A press of the save button checks the input and turns the local date and time
 * into epoch milliseconds with parseLeagueFixtureMoment. It then submits either the chosen smart
 * tables or a manual comma list. The repository callback clears the saving flag and either closes
 * the editor or shows the error.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * All draft state is remembered with fixture.fixtureId as key, so opening a different fixture
 * starts from blank fields, while the smart-table feed is keyed by leagueId.
 */
@Composable
fun CloudLeagueFixtureScheduleEditor(
    leagueId: String,
    fixture: CloudLeagueFixtureRecord,
    venues: List<CloudLeagueVenueRecord>,
    timeZoneId: String,
    participantType: CloudLeagueParticipantType,
    onClose: () -> Unit
) {
    // Both repositories are remembered so recompositions reuse one instance; this one is touched
    // only from the save button.
    val repository = remember { CloudLeagueFixtureScheduleRepository() }
    val smartTableRepository = remember { BilliardHutchSmartTableManagerRepository() }
    // Replaced wholesale by each listener callback; its loading and errorMessage fields pick which
    // table notice is shown.
    var smartTableState by remember(leagueId) { mutableStateOf(BilliardHutchSmartTableManagerState()) }
    var date by remember(fixture.fixtureId) { mutableStateOf("") }
    var time by remember(fixture.fixtureId) { mutableStateOf("") }
    var selectedVenueId by remember(fixture.fixtureId) { mutableStateOf("") }
    // Holds at most one id for PLAYER fixtures and any number for TEAM fixtures, and is cleared
    // whenever the venue changes.
    var selectedSmartTableIds by remember(fixture.fixtureId) { mutableStateOf(emptyList<String>()) }
    var manualTables by remember(fixture.fixtureId) { mutableStateOf("") }
    var saving by remember(fixture.fixtureId) { mutableStateOf(false) }
    // Holds both errors and the success text; text starting with "SUCCESS" gets the green style
    // below.
    var notice by remember(fixture.fixtureId) { mutableStateOf<String?>(null) }
    // Keep the league's smart tables live while this editor is shown.
    DisposableEffect(smartTableRepository, leagueId) {
        // The handle may be null, hence the safe call; the effect restarts and removes the old
        // listener when leagueId changes.
        val stop = smartTableRepository.observeLeagueTables(leagueId) { smartTableState = it }
        onDispose { stop?.remove() }
    }
    // Only active tables at the chosen venue are offered, so a table switched off remotely
    // disappears from the list on the next update.
    val selectedVenueSmartTables = smartTableState.tables.filter { it.active && it.venueId == selectedVenueId }
    // Intersecting with the live list drops ids whose table went inactive after being picked, so
    // they are neither shown as locked nor saved.
    val selectedSmartTables = selectedVenueSmartTables.filter { selectedSmartTableIds.contains(it.tableId) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = androidx.compose.foundation.BorderStroke(2.dp, LeagueCommandBlue)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("SCHEDULE WEEK ${fixture.weekNumber}", color = LeagueCommandGold, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("${fixture.homeParticipantName.uppercase()} vs ${fixture.awayParticipantName.uppercase()}", color = LeagueCommandText, fontSize = 19.sp, fontWeight = FontWeight.Black, lineHeight = 25.sp)
            }
            // The cap matches the ten characters of YYYY-MM-DD; the value is not checked until
            // save, when it is parsed.
            FixtureScheduleField("DATE • YYYY-MM-DD", date) { date = it.take(10) }
            // Five characters fit HH:MM, so a typed "19:30:00" is cut to "19:30".
            FixtureScheduleField("TIME • HH:MM • 24-HOUR", time) { time = it.take(5) }
            Text("POOL ROOM / VENUE", color = LeagueCommandGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // With no venues the save button also stays disabled, so this notice is the only way
            // forward.
            if (venues.isEmpty()) LeagueCommandNotice("NO REAL VENUES YET", "Add the pool room in League Command before scheduling this fixture.", LeagueCommandRed)
            else venues.forEach { record ->
                val active = selectedVenueId == record.venueId
                // Tables belong to a venue, so switching venue clears both the smart selection and
                // the manual text.
                OutlinedButton(
                    onClick = { selectedVenueId = record.venueId; selectedSmartTableIds = emptyList(); manualTables = ""; notice = null },
                    modifier = Modifier.fillMaxWidth().height(58.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = androidx.compose.foundation.BorderStroke(if (active) 2.dp else 1.dp, if (active) LeagueCommandGreen else LeagueCommandBorder)
                ) { Text("${if (active) "✓ " else ""}${record.displayName.uppercase()} • ${record.tableCount} TABLES", color = if (active) LeagueCommandGreen else LeagueCommandText, fontSize = 16.sp, fontWeight = FontWeight.Black) }
            }
            // The table section appears only once a venue is chosen.
            if (selectedVenueId.isNotBlank()) {
                Text(if (participantType == CloudLeagueParticipantType.PLAYER) "CHOOSE ONE SMART TABLE" else "CHOOSE SMART TABLES", color = LeagueCommandGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
                if (smartTableState.loading) CircularProgressIndicator(color = LeagueCommandGreen)
                else if (smartTableState.errorMessage != null) LeagueCommandNotice("SMART TABLES COULD NOT LOAD", smartTableState.errorMessage.orEmpty(), LeagueCommandRed)
                else if (selectedVenueSmartTables.isEmpty()) LeagueCommandNotice("NO SMART TABLES AT THIS VENUE", "You can use the manual table-name fallback below, or create permanent Smart Tables from League Command.")
                else selectedVenueSmartTables.forEach { table ->
                    val active = selectedSmartTableIds.contains(table.tableId)
                    OutlinedButton(
                        onClick = {
                            manualTables = ""
                            selectedSmartTableIds = when (participantType) {
                                // PLAYER replaces the selection, so tapping the already chosen
                                // table keeps it selected rather than clearing it.
                                CloudLeagueParticipantType.PLAYER -> listOf(table.tableId)
                                // TEAM toggles: with [A] selected, tapping B gives [A, B] and
                                // tapping A then gives [B].
                                CloudLeagueParticipantType.TEAM -> if (active) selectedSmartTableIds - table.tableId else selectedSmartTableIds + table.tableId
                            }
                            notice = null
                        },
                        modifier = Modifier.fillMaxWidth().height(62.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(if (active) 2.dp else 1.dp, if (active) LeagueCommandBlue else LeagueCommandBorder)
                    ) { Text("${if (active) "✓ " else ""}${table.tableDisplayName.uppercase()}", color = if (active) LeagueCommandBlue else LeagueCommandText, fontSize = 18.sp, fontWeight = FontWeight.Black) }
                }
                Text("OR • MANUAL TABLE NAME FALLBACK", color = LeagueCommandMuted, fontSize = 14.sp, fontWeight = FontWeight.Black)
                // The manual field is disabled while any smart table is picked, so the two table
                // sources never both hold values; input is capped at 100 characters.
                FixtureScheduleField("TABLE(S) • EXAMPLE: 3 OR 3,4", manualTables, enabled = selectedSmartTableIds.isEmpty()) { selectedSmartTableIds = emptyList(); manualTables = it.take(100) }
            }
            if (selectedSmartTables.isNotEmpty()) LeagueCommandNotice("SMART TABLE IDENTITY LOCKED", selectedSmartTables.joinToString(" • ") { "${it.tableDisplayName} (${it.tableId})" }, LeagueCommandBlue)
            // Success and failure share one notice; the prefix alone decides title and colour.
            notice?.let { LeagueCommandNotice(if (it.startsWith("SUCCESS")) "SUCCESS" else "SCHEDULE FIXTURE", it, if (it.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed) }
            // Checks run in order: date and time first, then venue, then tables, and only the
            // first failure is shown.
            Button(
                onClick = {
                    val scheduledAt = parseLeagueFixtureMoment(date, time, timeZoneId)
                    if (scheduledAt == null) notice = "USE A REAL LOCAL DATE/TIME LIKE 2027-01-15 AND 19:30"
                    else if (selectedVenueId.isBlank()) notice = "CHOOSE A REAL LEAGUE VENUE"
                    else {
                        // Recomputed at click time from the live list so the saved ids match what
                        // is currently displayed.
                        val smartSelection = selectedVenueSmartTables.filter { selectedSmartTableIds.contains(it.tableId) }
                        // Smart tables win over manual text; otherwise " 3, 4,," splits and trims
                        // to ["3", "4"], with blank entries dropped.
                        val tableNames = if (smartSelection.isNotEmpty()) smartSelection.map { it.tableDisplayName }
                            else manualTables.split(',').map { it.trim() }.filter { it.isNotBlank() }
                        if (tableNames.isEmpty()) notice = "ASSIGN AT LEAST ONE TABLE"
                        else {
                            // Setting saving disables both buttons until the callback runs, which
                            // blocks double submission and cancelling mid-save.
                            saving = true; notice = null
                            // For the manual path tableIds and tableLocators are empty lists,
                            // while tableNames always has at least one entry.
                            repository.scheduleFixture(leagueId, CloudLeagueFixtureScheduleInput(
                                fixtureId = fixture.fixtureId,
                                scheduledAtMillis = scheduledAt,
                                venueId = selectedVenueId,
                                tableNames = tableNames,
                                tableIds = smartSelection.map { it.tableId },
                                tableLocators = smartSelection.map { it.publicLocator }
                            )) { error ->
                                saving = false
                                // On success it logs the table count, sets the success notice and
                                // closes; on failure the error text is shown and the editor stays
                                // open for another try.
                                if (error == null) { BilliardHutchAnalytics.fixtureScheduled(tableNames.size); notice = if (smartSelection.isNotEmpty()) "SUCCESS • FIXTURE SCHEDULED ON VISION-READY SMART TABLE${if (smartSelection.size == 1) "" else "S"}" else "SUCCESS • FIXTURE IS NOW SCHEDULED"; onClose() }
                                else notice = error
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(66.dp),
                enabled = !saving && venues.isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LeagueCommandGreen, contentColor = Color.Black)
            ) { Text(if (saving) "SCHEDULING…" else "MAKE THIS FIXTURE SCHEDULED", fontSize = 18.sp, fontWeight = FontWeight.Black) }
            // Cancel just calls onClose and saves nothing.
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = !saving, shape = RoundedCornerShape(12.dp), border = androidx.compose.foundation.BorderStroke(1.dp, LeagueCommandMuted)) { Text("CANCEL", color = LeagueCommandText, fontWeight = FontWeight.Black) }
        }
    }
}

/**
 * A single-line outlined text field; no caller here passes keyboardType, so the text keyboard is
 * used.
 */
@Composable
private fun FixtureScheduleField(label: String, value: String, keyboardType: KeyboardType = KeyboardType.Text, enabled: Boolean = true, onValueChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), enabled = enabled, textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true)
}

// Returns null when the date, time or zone cannot be parsed.
fun parseLeagueFixtureMoment(date: String, time: String, timeZoneId: String): Long? = try {
    // Expects ISO form such as 2027-01-15, and surrounding spaces are trimmed first.
    val localDate = LocalDate.parse(date.trim())
    val localTime = LocalTime.parse(time.trim())
    // The local wall-clock time is read in the league's zone, not the device's; java.time moves a
    // time in a daylight-saving gap forward and uses the earlier offset in an overlap.
    localDate.atTime(localTime).atZone(ZoneId.of(timeZoneId)).toInstant().toEpochMilli()
} catch (e: Exception) {
    // Any parse or zone exception ends here, so callers only need to test for null.
    null
}
