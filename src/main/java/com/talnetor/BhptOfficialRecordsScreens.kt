/*
 * Four Compose screens show BHPT official records for the signed-in account: ranked standings,
 * published Tour Cards, World Championship seats and the approved tour schedule. Each screen
 * subscribes to the cloud account state, fetches its list for a normalized season id once the
 * state becomes SignedIn, and fetches again when the refresh button is pressed. Each fetch writes
 * back through a callback that sets the loading flag, the list and the message. A `when` then
 * picks exactly one view: a spinner, a sign-in notice, the message, an empty notice or one card
 * per item. The screens emit their children without a container of their own, so the caller's
 * layout stacks them.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Palette shared by all four record screens and their cards.
 */
private val RecordsPanel = Color(0xFF101713)
private val RecordsText = Color(0xFFF5F8F6)
private val RecordsMuted = Color(0xFFACB8B0)
private val RecordsGold = Color(0xFFFFC857)
private val RecordsGreen = Color(0xFF49E58B)
private val RecordsBlue = Color(0xFF61B8FF)
/**
 * Red marks World Championship seat borders, the empty world field notice and suspended Tour
 * Cards.
 */
private val RecordsRed = Color(0xFFFF6B6B)

/**
 * Shows season standings that `BhptOfficialLedgerContract.officialStandings` builds from the raw
 * ledger results, rather than standings read directly from the ledger.
 */
@Composable
fun BhptOfficialRankingsScreen() {
    // Both repositories are remembered, so each entry into the composition gets one instance that
    // recompositions reuse.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val ledger = remember { CloudBhptOfficialLedgerRepository() }
    // Starts as Loading, so the spinner shows until `observeAccount` reports the first state.
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // The season and the message are saveable and survive recreation. The rows are not saveable;
    // they come back from the reload that runs when the account state reaches SignedIn again.
    var seasonId by rememberSaveable { mutableStateOf("BHPT-FOUNDING") }
    var rows by remember { mutableStateOf<List<BhptRankedPlayer>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // Local function shared by the sign-in effect and the refresh button. It guards on the
    // account, raises the loading flag and hands the repository a callback that writes the outcome
    // back into state.
    fun load() {
        // Clears the rows here so a refresh without an account cannot keep showing an earlier
        // result.
        if (accountState !is CloudAccountState.SignedIn) {
            rows = emptyList(); message = "SIGN IN TO LOAD THE OFFICIAL BHPT LEDGER"; return
        }
        // The success path in the callback never resets `message`, so this line is what clears a
        // previous error before a retry.
        loading = true; message = null
        // The season is trimmed and upper-cased with the root locale before the query, so "
        // bhpt-founding " is sent as "BHPT-FOUNDING".
        ledger.loadResults(seasonId.trim().uppercase(Locale.ROOT)) { results, error ->
            loading = false
            // On error the list is emptied and the error text is shown. Otherwise the results pass
            // through `officialStandings`, which supplies each row's rank.
            if (error != null) { rows = emptyList(); message = error } else { rows = BhptOfficialLedgerContract.officialStandings(results) }
        }
    }
    // `observeAccount` returns a stop function that `onDispose` calls, so the listener ends when
    // the screen leaves the composition. Because the key is the remembered repository, the
    // subscription is made once.
    DisposableEffect(accountRepository) { val stop = accountRepository.observeAccount { accountState = it }; onDispose { stop() } }
    // Restarts on every account state change but loads only for SignedIn, so a sign-in triggers a
    // fetch and a sign-out does not.
    LaunchedEffect(accountState) { if (accountState is CloudAccountState.SignedIn) load() }
    RecordsHeader("BHPT OFFICIAL RANKINGS", "These standings are designed to come only from the read-only official results ledger. Hutch Rating remains a separate skill measurement.")
    // Typing only updates `seasonId`; nothing is fetched until the button invokes `load`.
    SeasonControls(seasonId, { seasonId = it }, ::load)
    // The first matching branch wins. For example, SignedIn with `loading` false, a message and
    // three rows shows only the message notice, not the three cards.
    when {
        accountState is CloudAccountState.Loading -> CircularProgressIndicator(color = RecordsGreen)
        accountState is CloudAccountState.SignedOut -> RecordsNotice("SIGN IN REQUIRED", "Sign in through Player & Team Center to read the current cloud ledger.", RecordsGold)
        // This check comes after the account checks, so a fetch still running when the user signs
        // out shows the sign-in notice instead of the spinner.
        loading -> CircularProgressIndicator(color = RecordsGreen)
        message != null -> RecordsNotice("RANKING LEDGER", message.orEmpty(), RecordsGold)
        rows.isEmpty() -> RecordsNotice("NO OFFICIAL RANKING RESULTS YET", "No fake names and no placeholder standings. The board stays empty until trusted BHPT results are published.", RecordsGreen)
        else -> rows.forEach { ranked -> RankingCard(ranked) }
    }
}

/**
 * Lists published Tour Cards for the season with the same guard, effects and branch order as the
 * rankings screen.
 */
@Composable
fun BhptTourCardLedgerScreen() {
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val ledger = remember { CloudBhptOfficialLedgerRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var seasonId by rememberSaveable { mutableStateOf("BHPT-FOUNDING") }
    var cards by remember { mutableStateOf<List<BhptPublishedTourCard>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    fun load() {
        if (accountState !is CloudAccountState.SignedIn) {
            cards = emptyList(); message = "SIGN IN TO LOAD BHPT TOUR CARDS"; return
        }
        loading = true; message = null
        // The callback assigns both the list and the error unchanged. If both are set, the message
        // branch below hides the cards.
        ledger.loadTourCards(seasonId.trim().uppercase(Locale.ROOT)) { loaded, error ->
            loading = false; cards = loaded; message = error
        }
    }
    DisposableEffect(accountRepository) { val stop = accountRepository.observeAccount { accountState = it }; onDispose { stop() } }
    LaunchedEffect(accountState) { if (accountState is CloudAccountState.SignedIn) load() }
    RecordsHeader("BHPT TOUR CARD ROSTER", "Professional playing status is visible, seasonal and tied to a qualification source. The client has no method for issuing an official Tour Card.")
    SeasonControls(seasonId, { seasonId = it }, ::load)
    when {
        accountState is CloudAccountState.Loading -> CircularProgressIndicator(color = RecordsGreen)
        accountState is CloudAccountState.SignedOut -> RecordsNotice("SIGN IN REQUIRED", "Sign in through Player & Team Center to read the current Tour Card roster.", RecordsGold)
        loading -> CircularProgressIndicator(color = RecordsGreen)
        message != null -> RecordsNotice("TOUR CARD LEDGER", message.orEmpty(), RecordsGold)
        // The empty notice only appears when the fetch returned no cards and no error.
        cards.isEmpty() -> RecordsNotice("NO OFFICIAL TOUR CARDS PUBLISHED YET", "When the founding season begins, every published card will show the player, status, country, validity period and how the card was earned.", RecordsGreen)
        else -> cards.forEach { card -> TourCardCard(card) }
    }
}

/**
 * Lists World Championship seats, preceded by a count notice, with the same account and loading
 * flow as the other screens.
 */
@Composable
fun BhptWorldChampionshipFieldScreen() {
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val ledger = remember { CloudBhptOfficialLedgerRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var seasonId by rememberSaveable { mutableStateOf("BHPT-FOUNDING") }
    var seats by remember { mutableStateOf<List<BhptWorldChampionshipSeat>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    fun load() {
        if (accountState !is CloudAccountState.SignedIn) {
            seats = emptyList(); message = "SIGN IN TO LOAD THE WORLD CHAMPIONSHIP FIELD"; return
        }
        loading = true; message = null
        // As with Tour Cards, the loaded seats and the error are both stored, and a non-null error
        // takes display priority.
        ledger.loadWorldSeats(seasonId.trim().uppercase(Locale.ROOT)) { loaded, error ->
            loading = false; seats = loaded; message = error
        }
    }
    DisposableEffect(accountRepository) { val stop = accountRepository.observeAccount { accountState = it }; onDispose { stop() } }
    LaunchedEffect(accountState) { if (accountState is CloudAccountState.SignedIn) load() }
    RecordsHeader("BHPT WORLD CHAMPIONSHIP FIELD", "Every published seat has to explain itself. Rankings, Majors, continental results, Challenger, National Opens and final qualifiers can all be visible paths.")
    SeasonControls(seasonId, { seasonId = it }, ::load)
    when {
        accountState is CloudAccountState.Loading -> CircularProgressIndicator(color = RecordsGreen)
        accountState is CloudAccountState.SignedOut -> RecordsNotice("SIGN IN REQUIRED", "Sign in through Player & Team Center to read the championship field.", RecordsGold)
        loading -> CircularProgressIndicator(color = RecordsGreen)
        message != null -> RecordsNotice("WORLD FIELD LEDGER", message.orEmpty(), RecordsGold)
        seats.isEmpty() -> RecordsNotice("NO WORLD CHAMPIONSHIP SEATS PUBLISHED YET", "The field remains empty until real qualification is earned and trusted records are published.", RecordsRed)
        else -> {
            // Shows the seat count above the cards, for example "48 QUALIFIED PLAYERS" when 48
            // seats load.
            RecordsNotice("${seats.size} QUALIFIED PLAYERS", "Every card below includes the qualification reason instead of a mystery invitation.", RecordsGreen)
            seats.forEach { seat -> WorldSeatCard(seat) }
        }
    }
}

/**
 * Same load, guard and branch order as the rankings screen, applied to the season's approved BHPT
 * stops; loadOfficialSeasonEvents keeps pending drafts out of the list.
 */
@Composable
fun BhptOfficialScheduleScreen() {
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val tournaments = remember { CloudBhptTournamentRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var seasonId by rememberSaveable { mutableStateOf("BHPT-FOUNDING") }
    var events by remember { mutableStateOf<List<BhptCloudTournamentEvent>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    fun load() {
        if (accountState !is CloudAccountState.SignedIn) {
            events = emptyList(); message = "SIGN IN TO LOAD THE OFFICIAL BHPT SCHEDULE"; return
        }
        loading = true; message = null
        // The schedule comes from the tournament repository instead of the ledger, but the
        // callback stores the events and the error the same way.
        tournaments.loadOfficialSeasonEvents(seasonId.trim().uppercase(Locale.ROOT)) { loaded, error ->
            loading = false; events = loaded; message = error
        }
    }
    DisposableEffect(accountRepository) { val stop = accountRepository.observeAccount { accountState = it }; onDispose { stop() } }
    LaunchedEffect(accountState) { if (accountState is CloudAccountState.SignedIn) load() }
    RecordsHeader("BHPT OFFICIAL TOUR SCHEDULE", "Approved BHPT stops only. Pending drafts stay hidden until the event is sanctioned.")
    SeasonControls(seasonId, { seasonId = it }, ::load)
    when {
        accountState is CloudAccountState.Loading -> CircularProgressIndicator(color = RecordsGreen)
        accountState is CloudAccountState.SignedOut -> RecordsNotice("SIGN IN REQUIRED", "Sign in through Player & Team Center to read the official tour schedule.", RecordsGold)
        loading -> CircularProgressIndicator(color = RecordsGreen)
        message != null -> RecordsNotice("TOUR SCHEDULE", message.orEmpty(), RecordsGold)
        events.isEmpty() -> RecordsNotice("NO APPROVED BHPT STOPS YET", "No fake dates and no placeholder stops. The schedule stays empty until sanctioned events are approved.", RecordsGreen)
        else -> events.forEach { event -> ScheduleEventCard(event) }
    }
}

/**
 * Title and explanation shown at the top of each records screen.
 */
@Composable
private fun RecordsHeader(title: String, body: String) {
    Text(title, color = RecordsText, fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 31.sp)
    Text(body, color = RecordsMuted, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
}

/**
 * The text field passes only the sanitized value upward. Typing "bhpt founding!" stores
 * "BHPTFOUNDING", since space and "!" are dropped. `isLetterOrDigit` also accepts non-ASCII
 * letters and digits. The default and restored values do not go through this filter, which is why
 * `load` trims and upper-cases again.
 */
@Composable
private fun SeasonControls(season: String, onSeasonChange: (String) -> Unit, onRefresh: () -> Unit) {
    // Season ids are kept upper-case, limited to letters, digits, '-' and '_', and at most 40 characters.
    OutlinedTextField(season, { value -> onSeasonChange(value.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(40)) }, modifier = Modifier.fillMaxWidth(), label = { Text("BHPT season / ranking period") }, singleLine = true)
    // Calls the screen's `load` directly, so a refresh runs the same sign-in guard and fetch as
    // the automatic load.
    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp), shape = RoundedCornerShape(14.dp), border = BorderStroke(2.dp, RecordsBlue)) { Text("REFRESH OFFICIAL LEDGER", fontWeight = FontWeight.Black) }
}

/**
 * Ranks 1 to 3 get a gold border and rank 4 and below blue. The name takes the remaining width
 * through its weight, so the points value stays right-aligned.
 */
@Composable
private fun RankingCard(ranked: BhptRankedPlayer) { val row = ranked.row; Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = RecordsPanel), border = BorderStroke(2.dp, if (ranked.rank <= 3) RecordsGold else RecordsBlue)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("#${ranked.rank}  ${row.displayName}", color = RecordsText, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f)); Text(row.tourPoints.toString(), color = RecordsGold, fontSize = 22.sp, fontWeight = FontWeight.Black) } ; Text("${row.eventsPlayed} EVENTS • ${row.wins} WINS • ${row.topFours} TOP 4 • ${row.majorsWon} MAJORS", color = RecordsMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp); Text("${row.averageVerifiedMatchPercent}% VERIFIED MATCH COVERAGE", color = RecordsGreen, fontSize = 13.sp, fontWeight = FontWeight.Black) } } }

/**
 * Chooses the accent from the card status: ACTIVE and PROTECTED are green, EXEMPT is gold,
 * SUSPENDED is red and any other status is muted. The accent colors both the border and the
 * country-and-status line.
 */
@Composable
private fun TourCardCard(card: BhptPublishedTourCard) { val accent = when (card.status) { BhptTourCardStatus.ACTIVE, BhptTourCardStatus.PROTECTED -> RecordsGreen; BhptTourCardStatus.EXEMPT -> RecordsGold; BhptTourCardStatus.SUSPENDED -> RecordsRed; else -> RecordsMuted }; Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = RecordsPanel), border = BorderStroke(2.dp, accent)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { Text(card.displayName, color = RecordsText, fontSize = 20.sp, fontWeight = FontWeight.Black); Text("${card.countryCode.uppercase(Locale.ROOT)} • ${card.status.name}", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black); Text("EARNED • ${card.qualificationSource}", color = RecordsGold, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 21.sp); Text("VALID ${displayRecordDate(card.validFromMillis)} — ${displayRecordDate(card.validUntilMillis)}", color = RecordsMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold) } } }

/**
 * The source event id is copied into a local so the null-or-blank check can smart-cast it. The
 * source line is omitted when the id is null, empty or whitespace.
 */
@Composable
private fun WorldSeatCard(seat: BhptWorldChampionshipSeat) { Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = RecordsPanel), border = BorderStroke(2.dp, RecordsRed)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { Text(seat.displayName, color = RecordsText, fontSize = 20.sp, fontWeight = FontWeight.Black); Text(seat.countryCode.uppercase(Locale.ROOT), color = RecordsBlue, fontSize = 14.sp, fontWeight = FontWeight.Black); Text("QUALIFIED • ${seat.qualificationReason}", color = RecordsGold, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 21.sp); val sourceEventId = seat.sourceEventId; if (!sourceEventId.isNullOrBlank()) Text("SOURCE EVENT • $sourceEventId", color = RecordsMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp) } } }

/**
 * Events that require a Tour Card get a gold border, open events blue.
 */
@Composable
private fun ScheduleEventCard(event: BhptCloudTournamentEvent) { val accent = if (event.tourCardRequired) RecordsGold else RecordsBlue; Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = RecordsPanel), border = BorderStroke(2.dp, accent)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { Text(event.name, color = RecordsText, fontSize = 20.sp, fontWeight = FontWeight.Black); Text("${event.eventClass.name.replace('_', ' ')} • ${event.eventType.name.replace('_', ' ')} • ${event.discipline.name.replace('_', ' ')}", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black); Text("${displayRecordDate(event.startsAtMillis)} — ${displayRecordDate(event.endsAtMillis)}", color = RecordsGreen, fontSize = 15.sp, fontWeight = FontWeight.Black); Text("${event.venueName} • ${event.city} • ${event.countryCode.uppercase(Locale.ROOT)}", color = RecordsMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp); Text(if (event.tourCardRequired) "TOUR CARD REQUIRED" else "OPEN ENTRY • TOUR CARD NOT REQUIRED", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Black) } } }

/**
 * Used for sign-in prompts, errors, empty lists and the seat count. It has a 1.dp border, where
 * the item cards use 2.dp.
 */
@Composable
private fun RecordsNotice(title: String, body: String, accent: Color) { Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = RecordsPanel), border = BorderStroke(1.dp, accent)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) { Text(title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Black); Text(body, color = RecordsText, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp) } } }

/**
 * A new formatter is created on each call because `SimpleDateFormat` instances are not thread-safe
 * to share. Month names are English through `Locale.US`, while the day comes from the device's
 * default time zone, so 0 millis shows "Jan 1, 1970" in UTC but "Dec 31, 1969" in zones west of
 * UTC.
 */
private fun displayRecordDate(millis: Long): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(millis))
