/*
 * Director setup panel for a cloud league. Three toggle buttons open at most one editor form at a
 * time: season, division or venue. Each form keeps its own text state and trims input as it is
 * typed. On submit it builds an input object, checks it with CloudLeagueContract, then calls
 * CloudLeagueRepository asynchronously, reporting results through onNotice and closing itself on
 * success. Shared private helpers give the cards, fields and buttons a uniform look, and season
 * dates become epoch milliseconds in the league's own time zone.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LeagueCommandSetupPanel(
    league: CloudLeagueSummary,
    onNotice: (String) -> Unit,
) {
    // One repository instance is remembered for the panel and passed to whichever editor is open;
    // it is not keyed to the league.
    val repo = remember { CloudLeagueRepository() }
    // Keyed on leagueId, so switching to another league resets the panel to no open editor.
    var editor by remember(league.leagueId) { mutableStateOf<LeagueCommandEditor?>(null) }

    LeagueCommandHeading("DIRECTOR SETUP")
    Text("Build the real league structure here. These records feed scheduling, My Match and standings.", color = LeagueCommandMuted, fontSize = 16.sp, lineHeight = 23.sp)
    // Each button toggles its editor. Tapping the open editor's button closes it, and tapping a
    // different one switches, for example SEASON to DIVISION.
    LeagueSetupButton("ADD SEASON", LeagueCommandGreen) { editor = if (editor == LeagueCommandEditor.SEASON) null else LeagueCommandEditor.SEASON }
    LeagueSetupButton("ADD DIVISION", LeagueCommandBlue) { editor = if (editor == LeagueCommandEditor.DIVISION) null else LeagueCommandEditor.DIVISION }
    LeagueSetupButton("ADD POOL ROOM / VENUE", LeagueCommandGold) { editor = if (editor == LeagueCommandEditor.VENUE) null else LeagueCommandEditor.VENUE }
    // Each editor sits in its own branch, so its remembered fields leave composition when another
    // editor is chosen or the panel closes. Reopening an editor starts from its defaults.
    when (editor) {
        LeagueCommandEditor.SEASON -> LeagueSeasonEditor(league, repo, { editor = null }, onNotice)
        LeagueCommandEditor.DIVISION -> LeagueDivisionEditor(league, repo, { editor = null }, onNotice)
        LeagueCommandEditor.VENUE -> LeagueVenueEditor(league, repo, { editor = null }, onNotice)
        null -> Unit
    }
}

@Composable
private fun LeagueSeasonEditor(
    league: CloudLeagueSummary,
    repo: CloudLeagueRepository,
    onClose: () -> Unit,
    onNotice: (String) -> Unit,
) {
    // All fields hold raw text; the dates stay strings until submit converts them.
    var name by remember { mutableStateOf("") }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    LeagueEditorCard("ADD REAL SEASON") {
        LeagueCommandField("SEASON NAME", name) { name = it.take(80) }
        // Ten characters is exactly the length of a YYYY-MM-DD date, so longer input is cut off
        // while typing.
        LeagueCommandField("START DATE • YYYY-MM-DD", start) { start = it.take(10) }
        LeagueCommandField("END DATE • YYYY-MM-DD", end) { end = it.take(10) }
        LeagueSubmitButton(
            label = if (saving) "SAVING…" else "CREATE SEASON",
            enabled = !saving,
            onClick = {
                val startsAtMillis = parseLeagueDate(start, league.timeZoneId)
                val endsAtMillis = parseLeagueDate(end, league.timeZoneId)
                if (startsAtMillis == null || endsAtMillis == null) {
                    // Either date failing to parse stops the submit here, before contract
                    // validation runs.
                    onNotice("USE DATES LIKE 2027-01-15")
                    return@LeagueSubmitButton
                }
                val input = CloudLeagueSeasonInput(name, startsAtMillis, endsAtMillis)
                CloudLeagueContract.validateSeason(input)?.let { onNotice(it); return@LeagueSubmitButton }
                saving = true
                repo.createSeason(league.leagueId, input) { seasonId, err ->
                    saving = false
                    // Success needs a null error and a non-null id. If both are null, only saving
                    // resets, and the form stays open with no notice.
                    if (err != null) onNotice(err) else if (seasonId != null) { onNotice("SUCCESS • SEASON CREATED"); onClose() }
                }
            },
        )
        LeagueCancelButton(onClose)
    }
}

@Composable
private fun LeagueDivisionEditor(
    league: CloudLeagueSummary,
    repo: CloudLeagueRepository,
    onClose: () -> Unit,
    onNotice: (String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // City and region start from the league summary but can be edited for this division.
    var city by remember { mutableStateOf(league.city) }
    var region by remember { mutableStateOf(league.regionCode) }
    var limit by remember { mutableStateOf("64") }
    var saving by remember { mutableStateOf(false) }
    LeagueEditorCard("ADD REAL DIVISION") {
        LeagueCommandField("DIVISION NAME", name) { name = it.take(80) }
        LeagueCommandField("CITY", city) { city = it.take(60) }
        LeagueCommandField("REGION / STATE / PROVINCE", region) { region = it.take(20) }
        // Only digits are kept, at most three, so the value stays within 0 to 999. Clearing the
        // field leaves an empty string.
        LeagueCommandField("MAX PLAYERS / TEAMS", limit, KeyboardType.Number) { limit = it.filter(Char::isDigit).take(3) }
        LeagueSubmitButton(if (saving) "SAVING…" else "CREATE DIVISION", !saving) {
            // Empty or unparsable text becomes 0, for example "" gives 0, and validateDivision
            // decides whether that is allowed.
            val input = CloudLeagueDivisionInput(name, region, city, limit.toIntOrNull() ?: 0)
            CloudLeagueContract.validateDivision(input)?.let { onNotice(it); return@LeagueSubmitButton }
            saving = true
            repo.createDivision(league.leagueId, input) { divisionId, err ->
                saving = false
                if (err != null) onNotice(err) else if (divisionId != null) { onNotice("SUCCESS • DIVISION CREATED"); onClose() }
            }
        }
        LeagueCancelButton(onClose)
    }
}

@Composable
private fun LeagueVenueEditor(
    league: CloudLeagueSummary,
    repo: CloudLeagueRepository,
    onClose: () -> Unit,
    onNotice: (String) -> Unit,
) {
    var venueId by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var city by remember { mutableStateOf(league.city) }
    var region by remember { mutableStateOf(league.regionCode) }
    var country by remember { mutableStateOf(league.countryCode) }
    var tables by remember { mutableStateOf("8") }
    var saving by remember { mutableStateOf(false) }
    LeagueEditorCard("ADD POOL ROOM / VENUE") {
        // Uppercased on every keystroke and capped at 40 characters, so the stored id is always
        // upper case.
        LeagueCommandField("VENUE ID • SHORT NAME", venueId) { venueId = it.uppercase().take(40) }
        LeagueCommandField("POOL ROOM NAME", name) { name = it.take(100) }
        LeagueCommandField("CITY", city) { city = it.take(60) }
        LeagueCommandField("REGION / STATE / PROVINCE", region) { region = it.take(20) }
        // Uppercased and limited to two letters, matching a two-letter country code.
        LeagueCommandField("COUNTRY CODE", country) { country = it.uppercase().take(2) }
        LeagueCommandField("NUMBER OF TABLES", tables, KeyboardType.Number) { tables = it.filter(Char::isDigit).take(3) }
        LeagueSubmitButton(if (saving) "SAVING…" else "SAVE VENUE", !saving) {
            val input = CloudLeagueVenueInput(
                venueId = venueId,
                displayName = name,
                city = city,
                regionCode = region,
                countryCode = country,
                tableCount = tables.toIntOrNull() ?: 0,
            )
            CloudLeagueContract.validateVenue(input)?.let { onNotice(it); return@LeagueSubmitButton }
            saving = true
            // upsertVenue reports only an error, so a null error alone counts as success and
            // closes the form.
            repo.upsertVenue(league.leagueId, input) { err ->
                saving = false
                if (err != null) onNotice(err) else { onNotice("SUCCESS • VENUE SAVED"); onClose() }
            }
        }
        LeagueCancelButton(onClose)
    }
}

/**
 * Wraps an editor in a full-width bordered card with a gold title above the caller's content, with
 * children spaced 12dp apart.
 */
@Composable
private fun LeagueEditorCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(1.dp, LeagueCommandBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = LeagueCommandGold, fontSize = 21.sp, fontWeight = FontWeight.Black)
            content()
        }
    }
}

@Composable
private fun LeagueCommandField(label: String, value: String, keyboardType: KeyboardType = KeyboardType.Text, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
private fun LeagueSetupButton(label: String, background: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(64.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = background),
    ) { Text(label, color = Color.Black, fontWeight = FontWeight.Black, fontSize = 19.sp) }
}

/**
 * Green full-width submit button; the editors pass enabled = !saving so it greys out during a
 * request.
 */
@Composable
private fun LeagueSubmitButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(64.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = LeagueCommandGreen)) {
        Text(label, fontWeight = FontWeight.Black, fontSize = 19.sp)
    }
}

/**
 * Outlined button that only calls onClick; each editor passes its onClose, so cancelling discards
 * the form without saving.
 */
@Composable
private fun LeagueCancelButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, LeagueCommandMuted)) { Text("CANCEL") }
}

/**
 * Trims the text, parses it as an ISO local date and takes the start of that day in the league
 * zone as epoch milliseconds. For example, "2027-01-15" in zone "UTC" gives midnight UTC on that
 * day. Bad date text or an unknown zone id throws, and every exception becomes null.
 */
private fun parseLeagueDate(value: String, timeZoneId: String): Long? = try {
    java.time.LocalDate.parse(value.trim()).atStartOfDay(java.time.ZoneId.of(timeZoneId)).toInstant().toEpochMilli()
} catch (_: Exception) { null }
