/*
 * A Compose screen that lets a signed-in account with a completed player profile fill in a BHPT
 * event form and submit it as a new tournament. A DisposableEffect subscribes to account changes,
 * and the account state decides whether a spinner, a notice or the form is shown. Form values live
 * in saveable string state, sanitized on every keystroke and converted to dates and numbers only
 * when Create is pressed. The click handler builds a BhptTournamentLaunchPlan and hands it to the
 * repository. Its callback resets the busy flag, updates the status message and, on success,
 * stores the tournament id that reveals the Tournament Center button.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * A fixed palette shared by the screen and the private helper composables below; the accent colors
 * tell notices, cycle buttons and the tour-card toggle apart.
 */
private val BhptDirectorPanel = Color(0xFF101713)
private val BhptDirectorText = Color(0xFFF5F8F6)
private val BhptDirectorMuted = Color(0xFFACB8B0)
private val BhptDirectorGreen = Color(0xFF49E58B)
private val BhptDirectorGold = Color(0xFFFFC857)
private val BhptDirectorBlue = Color(0xFF61B8FF)
private val BhptDirectorRed = Color(0xFFFF6B6B)

@Composable
fun BhptEventDirectorScreen(
    onOpenTournamentCenter: () -> Unit
) {
    // Both repositories are remembered so they are created once per composition, not on every
    // recomposition; accountRepository is also the key of the DisposableEffect below.
    val accountRepository = remember { BilliardHutchCloudRepository() }

    val repository = remember { CloudBhptTournamentRepository() }

    // This uses plain remember rather than rememberSaveable, so after recreation the state starts
    // at Loading again until the account observer reports.
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }

    // Each form field is saveable text that survives configuration changes. Numeric fields are
    // also kept as strings so they can be empty while typing, and are parsed only when Create is
    // pressed.
    var seasonId by rememberSaveable { mutableStateOf("BHPT-FOUNDING") }

    var tourName by rememberSaveable { mutableStateOf("BilliardHutch Pro Tour Open") }

    var venue by rememberSaveable { mutableStateOf("") }

    var city by rememberSaveable { mutableStateOf("") }

    var country by rememberSaveable { mutableStateOf("US") }

    var region by rememberSaveable { mutableStateOf("") }

    var startDate by rememberSaveable { mutableStateOf("") }

    var endDate by rememberSaveable { mutableStateOf("") }

    var fieldTarget by rememberSaveable { mutableStateOf("64") }

    var tableCount by rememberSaveable { mutableStateOf("8") }

    var raceToTarget by rememberSaveable { mutableStateOf("7") }

    // The enum selections are stored by name so they can be saved. They are only ever assigned an
    // existing entry's name, which lets the valueOf calls below resolve them.
    var eventTypeName by rememberSaveable { mutableStateOf("PRO_TOUR") }

    var eventClassName by rememberSaveable { mutableStateOf("PRO_250") }

    var disciplineName by rememberSaveable { mutableStateOf("REAL_EIGHT_BALL") }

    var tourCardRequired by rememberSaveable { mutableStateOf(true) }

    // The busy flag is deliberately not saveable. It disables the Create button from submission
    // until the repository callback runs.
    var creating by remember { mutableStateOf(false) }

    // This stays null until a create call succeeds. Once set, it switches the status notice to its
    // ready style and shows the Open Tournament Center button.
    var createdTournamentId by rememberSaveable {
        mutableStateOf<String?>(null)
    }

    var message by rememberSaveable {
        mutableStateOf(
            "Create a sanctioned BHPT event that immediately becomes a real Tournament Command event."
        )
    }

    // observeAccount returns a stop function. Calling it in onDispose detaches the listener when
    // the screen leaves composition or the repository key changes, so no stale callback keeps
    // writing accountState.
    DisposableEffect(accountRepository) {
        val stop = accountRepository.observeAccount { state ->
            accountState = state
        }

        onDispose {
            stop()
        }
    }

    val signedIn =
        accountState as? CloudAccountState.SignedIn
    val session =
        signedIn?.session

    // These are resolved on every recomposition from the saved names, so the cycle buttons and the
    // launch plan always read the current selection.
    val selectedEventType = BhptEventType.valueOf(eventTypeName)

    val selectedEventClass = BhptEventClass.valueOf(eventClassName)

    val selectedDiscipline = HutchRatingDiscipline.valueOf(disciplineName)

    Text(
        text = "BHPT EVENT DIRECTOR",
        color = BhptDirectorText,
        fontSize = 26.sp,
        fontWeight = FontWeight.Black
    )

    Text(
        text = "Build the Pro Tour event here. Run the bracket in Tournament Command.",
        color = BhptDirectorGreen,
        fontSize = 17.sp,
        lineHeight = 23.sp,
        fontWeight = FontWeight.Bold
    )

    // Binding the subject to state lets the SignedIn branch smart-cast and read state.session
    // directly.
    when (val state = accountState) {
        CloudAccountState.Loading -> {
            CircularProgressIndicator(color = BhptDirectorGreen)
        }

        CloudAccountState.SignedOut -> {
            DirectorNotice(
                title = "SIGN IN REQUIRED",
                body = "Use Player & Team Center to sign in before creating a BHPT event.",
                accent = BhptDirectorGold
            )
        }

        is CloudAccountState.SignedIn -> {
            // The form appears only when the profile is complete and playerId is non-blank; a
            // null, empty or whitespace-only playerId shows the notice instead.
            if (!state.session.profileComplete || state.session.playerId.isNullOrBlank()) {
                DirectorNotice(
                    title = "COMPLETE YOUR PLAYER PROFILE",
                    body = "A permanent BilliardHutch Player ID is required before this account can create a professional-tour event.",
                    accent = BhptDirectorGold
                )
            } else {
                // The season ID is uppercased and reduced to letters, digits, '-' and '_', then
                // capped at 40 characters; for example "bhpt 2026!" becomes "BHPT2026".
                OutlinedTextField(
                    value = seasonId,
                    onValueChange = { value ->
                        seasonId =
                            value
                                .uppercase()
                                .filter {
                                    it.isLetterOrDigit() || it == '-' || it == '_'
                                }
                                .take(40)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Season / Tour ID") }
                )
                OutlinedTextField(
                    value = tourName,
                    onValueChange = { value ->
                        tourName = value.take(100)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Event Name") }
                )
                OutlinedTextField(
                    value = venue,
                    onValueChange = { value ->
                        venue = value.take(100)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Venue") }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = city,
                        onValueChange = { value ->
                            city = value.take(80)
                        },
                        modifier = Modifier.weight(2f),
                        singleLine = true,
                        label = { Text("City") }
                    )
                    // The region keeps only letters and digits, uppercased and capped at 12
                    // characters, so "ca-n" is stored as "CAN".
                    OutlinedTextField(
                        value = region,
                        onValueChange = { value ->
                            region =
                                value
                                    .uppercase()
                                    .filter(Char::isLetterOrDigit)
                                    .take(12)
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Region") }
                    )
                }

                // The country keeps at most two uppercase letters; "us." becomes "US" and "usa"
                // becomes "US".
                OutlinedTextField(
                    value = country,
                    onValueChange = { value ->
                        country =
                            value
                                .uppercase()
                                .filter(Char::isLetter)
                                .take(2)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Country") }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Both date fields pass through dateInput, which keeps only digits and dashes
                    // up to the ten characters of YYYY-MM-DD. Real validation waits until
                    // parseUtcDate runs on Create.
                    OutlinedTextField(
                        value = startDate,
                        onValueChange = { startDate = dateInput(it) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Start") }
                    )
                    OutlinedTextField(
                        value = endDate,
                        onValueChange = { endDate = dateInput(it) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("End") }
                    )
                }

                // Each press advances to the next enum entry and wraps from the last back to the
                // first. Underscores are shown as spaces, so PRO_TOUR displays as "PRO TOUR".
                DirectorCycleButton(
                    title = "EVENT TYPE",
                    value = selectedEventType.name.replace('_', ' '),
                    accent = BhptDirectorBlue,
                    onClick = {
                        eventTypeName = nextValue(BhptEventType.entries, selectedEventType).name
                    }
                )

                DirectorCycleButton(
                    title = "EVENT CLASS",
                    value = selectedEventClass.name.replace('_', ' '),
                    accent = BhptDirectorGold,
                    onClick = {
                        eventClassName = nextValue(BhptEventClass.entries, selectedEventClass).name
                    }
                )

                DirectorCycleButton(
                    title = "DISCIPLINE",
                    value = selectedDiscipline.name.replace('_', ' '),
                    accent = BhptDirectorGreen,
                    onClick = {
                        disciplineName = nextValue(HutchRatingDiscipline.entries, selectedDiscipline).name
                    }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The count fields accept digits only, capped at 4, 3 and 3 characters, so no
                    // negative number or sign can be entered.
                    SmallNumberField(
                        label = "Field",
                        value = fieldTarget,
                        modifier = Modifier.weight(1f),
                        onChange = { value -> fieldTarget = value.filter(Char::isDigit).take(4) }
                    )
                    SmallNumberField(
                        label = "Tables",
                        value = tableCount,
                        modifier = Modifier.weight(1f),
                        onChange = { value -> tableCount = value.filter(Char::isDigit).take(3) }
                    )
                    SmallNumberField(
                        label = "Race to",
                        value = raceToTarget,
                        modifier = Modifier.weight(1f),
                        onChange = { value -> raceToTarget = value.filter(Char::isDigit).take(3) }
                    )
                }

                // This toggles whether a tour card is required. The border and the label color
                // both follow the flag, gold when required and blue for an open qualifier.
                OutlinedButton(
                    onClick = {
                        tourCardRequired = !tourCardRequired
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 62.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(
                        2.dp,
                        if (tourCardRequired) BhptDirectorGold else BhptDirectorBlue
                    )
                ) {
                    Text(
                        text = if (tourCardRequired) {
                            "TOUR CARD REQUIRED \u2713"
                        } else {
                            "OPEN QUALIFIER \u2022 TOUR CARD NOT REQUIRED"
                        },
                        color = if (tourCardRequired) BhptDirectorGold else BhptDirectorBlue,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // The start date becomes midnight UTC and the end date becomes 23:59:59.999 UTC of
                // its day. Blank count fields fall back to 0, so an empty Tables field sends
                // tableCount 0. The busy flag and status message are set just before the
                // repository call.
                Button(
                    enabled = !creating,
                    onClick = {
                        val start = parseUtcDate(startDate)
                        val end = parseUtcDate(endDate, endOfDay = true)

                        if (start == null || end == null) {
                            // Date validation runs before the busy flag is set, so a bad date only
                            // changes the message and the button stays enabled.
                            message = "ENTER VALID START AND END DATES AS YYYY-MM-DD"
                            // This leaves only the click lambda; no event ID, plan or repository
                            // call is made.
                            return@Button
                        }

                        val fieldSize = fieldTarget.toIntOrNull() ?: 0
                        val availableTables = tableCount.toIntOrNull() ?: 0
                        val raceTo = raceToTarget.toIntOrNull() ?: 0

                        val eventId =
                            BhptEventIdFactory.create(
                                seasonId,
                                tourName,
                                country,
                                start
                            )

                        val plan =
                            BhptTournamentLaunchPlan(
                                event = BhptEvent(
                                    eventId,
                                    seasonId.trim(),
                                    tourName,
                                    selectedEventType,
                                    selectedEventClass,
                                    selectedDiscipline,
                                    start,
                                    end,
                                    venue,
                                    city,
                                    region,
                                    country,
                                    fieldSize,
                                    tourCardRequired
                                ),
                                tableCount = availableTables,
                                defaultRaceTo = raceTo
                            )

                        creating = true
                        message = "CREATING BHPT EVENT\u2026"

                        repository.createBhptEvent(state.session, plan) { tournamentId, error ->
                            creating = false
                            // The busy flag is cleared before branching, so the button re-enables
                            // on both success and failure. A null tournament ID means failure, and
                            // a null error falls back to a generic message.
                            if (tournamentId == null) {
                                message = error ?: "BHPT EVENT COULD NOT BE CREATED"
                            } else {
                                // Storing the ID is what flips the notice title and accent and
                                // makes the Open Tournament Center button appear below.
                                createdTournamentId = tournamentId
                                message =
                                    "SUCCESS \u2022 BHPT EVENT CREATED \u2022 TOURNAMENT ID $tournamentId"
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 76.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BhptDirectorGreen,
                        contentColor = Color(0xFF031108)
                    )
                ) {
                    Text(
                        text = if (creating) "CREATING\u2026" else "CREATE BHPT EVENT",
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // The notice always shows the latest message, whether that is the intro text, a
                // date error, progress, an error or success.
                DirectorNotice(
                    title = if (createdTournamentId == null) "EVENT STATUS" else "BHPT EVENT READY",
                    body = message,
                    accent = if (createdTournamentId == null) BhptDirectorBlue else BhptDirectorGreen
                )

                // The navigation button appears only after a successful create, and it passes the
                // caller's callback straight through.
                if (createdTournamentId != null) {
                    Button(
                        onClick = onOpenTournamentCenter,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 70.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BhptDirectorGold,
                            contentColor = Color(0xFF211700)
                        )
                    ) {
                        Text(
                            text = "OPEN TOURNAMENT CENTER",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }

    // The footer sits outside the when, so it is shown in every account state, including Loading
    // and SignedOut.
    Text(
        text = "BHPT EVENT CREATION REUSES THE REAL TOURNAMENT ENGINE \u2022 NO SECOND BRACKET SYSTEM",
        color = BhptDirectorMuted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Draws a full-width card on the panel color. The accent is used for both the border and the
 * title, and the body text uses the standard text color.
 */
@Composable
private fun DirectorNotice(
    title: String,
    body: String,
    accent: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = BhptDirectorPanel
        ),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                text = title,
                color = accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = body,
                color = BhptDirectorText,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * A full-width outlined button that shows a small muted caption above the current value in the
 * accent color. The caller's onClick does the actual cycling.
 */
@Composable
private fun DirectorCycleButton(
    title: String,
    value: String,
    accent: Color,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.5.dp, accent)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                color = BhptDirectorMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = value,
                color = accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * A thin wrapper around a single-line text field. It does no filtering itself, so digit-only input
 * and length caps come from the caller's onChange.
 */
@Composable
private fun SmallNumberField(
    label: String,
    value: String,
    modifier: Modifier,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        singleLine = true,
        label = { Text(label) }
    )
}

/**
 * Keeps digits and dashes and caps the text at 10 characters; for example "2026/03/05" becomes
 * "20260305", which later fails the three-part check.
 */
private fun dateInput(value: String): String =
    value
        .filter { character -> character.isDigit() || character == '-' }
        .take(10)

/**
 * Returns epoch milliseconds in UTC for a YYYY-MM-DD string, or null for anything malformed or
 * impossible. With endOfDay set, the time is the last millisecond of that day instead of midnight.
 */
private fun parseUtcDate(
    value: String,
    endOfDay: Boolean = false
): Long? {
    // The text must split into exactly three parts. "2026-03" gives two and "2026-03-05-1" gives
    // four, so both return null.
    val parts = value.split('-')

    if (parts.size != 3) {
        return null
    }

    // Each part must parse as an Int. An empty part, as in "2026--05", returns null. Unpadded
    // parts such as "2026-3-5" are accepted.
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null

    // This coarse range check allows day 31 for every month. Whether the day actually exists in
    // that month is left to the non-lenient calendar below.
    if (
        year !in 2026..2100 ||
        month !in 1..12 ||
        day !in 1..31
    ) {
        return null
    }

    // Non-lenient calendar rejects impossible dates such as 2026-02-31.
    return runCatching {
        // The calendar is pinned to UTC, so the result does not depend on the device's time zone.
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            isLenient = false
            // clear() resets every field, so unset fields such as those left from the current time
            // cannot leak into the result. Calendar months are zero-based, which is why the month
            // is set to month - 1.
            clear()
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, if (endOfDay) 23 else 0)
            set(Calendar.MINUTE, if (endOfDay) 59 else 0)
            set(Calendar.SECOND, if (endOfDay) 59 else 0)
            set(Calendar.MILLISECOND, if (endOfDay) 999 else 0)
        }

        // Reading timeInMillis forces the non-lenient calendar to compute and validate, and an
        // invalid date throws here. runCatching turns that exception into null, so "2026-02-31"
        // yields null.
        calendar.timeInMillis
    }.getOrNull()
}

/**
 * Returns the element after current, wrapping to the first. With three entries, index 2 gives (2 +
 * 1).mod(3) = 0. If current is absent, indexOf returns -1 and the result is the first element. An
 * empty list makes mod divide by zero and throw.
 */
private fun <T> nextValue(values: List<T>, current: T): T {
    val index = values.indexOf(current)
    return values[(index + 1).mod(values.size)]
}
