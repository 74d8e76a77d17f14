/*
 * Shows the Juniors screen. It follows the player's account and, while signed in, that player's
 * own junior enrollment request, then lets a signed-in player with a complete profile send a
 * private enrollment request; a column of fixed information cards follows.
 * BilliardHutchJuniorsScreen owns all state. The two repositories push their updates into it
 * through callbacks. JuniorEnrollmentCard only draws that state and sends each edit back through
 * lambdas. On submit the typed date goes through parseJuniorDate, then
 * BilliardHutchJuniorsContract.validateDate, and only then into submitPending. The callback result
 * comes back as the footer message.
 */
package com.talnetor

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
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

private val JuniorsBackground = Color(0xFF050806)
private val JuniorsPanel = Color(0xFF101713)
private val JuniorsBorder = Color(0xFF294033)
private val JuniorsGreen = Color(0xFF49E58B)
/**
 * Unlike the rest of the palette, this and JuniorsText are not private, so code outside this file
 * can use them.
 */
val JuniorsGold = Color(0xFFFFC857)
private val JuniorsBlue = Color(0xFF61B8FF)
private val JuniorsRed = Color(0xFFFF5964)
val JuniorsText = Color(0xFFF5F8F6)
private val JuniorsMuted = Color(0xFFA6B3AA)

/**
 * This order sets the order of the discipline buttons. A code that CueSportsCatalog.find cannot
 * resolve is skipped when the buttons are drawn, so that entry shows no button.
 */
private val JuniorEnrollmentDisciplineCodes: List<String> = listOf(
    "8BALL",
    "9BALL",
    "10BALL",
    "HEYBALL",
    "SNOOKER",
    "3CUSHION",
    "1POCKET"
)

/**
 * Loads and follows the two cloud states, holds the form fields, and checks each precondition on
 * submit before calling the repository.
 */
@Composable
fun BilliardHutchJuniorsScreen() {
    // remember keeps one repository instance across recompositions; the DisposableEffects below
    // are keyed on these instances, so a new instance would restart both subscriptions.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val enrollmentRepository = remember { CloudJuniorEnrollmentRepository() }
    // Starts as Loading and stays there until observeAccount delivers its first value, so the card
    // shows its checking message until then.
    var accountState by remember {
        mutableStateOf<CloudAccountState>(CloudAccountState.Loading)
    }
    var enrollmentState by remember {
        mutableStateOf<CloudJuniorEnrollmentState>(CloudJuniorEnrollmentState.NotSubmitted)
    }
    // The birth date text, public-profile choice and footer message use rememberSaveable and
    // survive activity recreation. The discipline selection and submitting flag use plain remember
    // and return to their defaults after recreation.
    var birthDateText by rememberSaveable { mutableStateOf("") }
    var publicProfileEnabled by rememberSaveable { mutableStateOf(false) }
    // Starts with one code selected, and the toggle below never empties the set, so every draft
    // carries at least one discipline.
    var selectedDisciplines by remember { mutableStateOf(setOf("9BALL")) }
    var submitting by remember { mutableStateOf(false) }
    var enrollmentMessage by rememberSaveable {
        mutableStateOf("Your birth date is private and is not written to the public player directory.")
    }

    // The stop function returned by observeAccount is kept and called on dispose, so the listener
    // ends when the screen leaves composition.
    DisposableEffect(accountRepository) {
        val stop = accountRepository.observeAccount { accountState = it }
        onDispose { stop() }
    }
    // session is null unless the account state is SignedIn, and every later step uses that as "not
    // signed in".
    val session = (accountState as? CloudAccountState.SignedIn)?.session
    // Keyed on the uid, so signing in, signing out or switching accounts disposes the old
    // enrollment listener and runs this block again for the new uid. With no session the state is
    // reset to NotSubmitted and nothing needs to be stopped.
    DisposableEffect(enrollmentRepository, session?.uid) {
        if (session == null) {
            enrollmentState = CloudJuniorEnrollmentState.NotSubmitted
            onDispose {}
        } else {
            val stop = enrollmentRepository.observeMine { enrollmentState = it }
            onDispose { stop() }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = JuniorsBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "BILLIARDHUTCH JUNIORS",
                color = JuniorsText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "The next generation of cue-sport players gets a real place in BilliardHutch World.",
                fontSize = 18.sp,
                color = JuniorsMuted,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            // The birth date handler keeps only digits and hyphens, then cuts to ten characters.
            // Example: "2012/05/07" becomes "20120507", and "2012-05-07-9" becomes "2012-05-07".
            JuniorEnrollmentCard(
                accountState = accountState,
                enrollmentState = enrollmentState,
                birthDateText = birthDateText,
                onBirthDateText = { birthDateText = it.filter { char -> char.isDigit() || char == '-' }.take(10) },
                publicProfileEnabled = publicProfileEnabled,
                onTogglePublicProfile = { publicProfileEnabled = !publicProfileEnabled },
                selectedDisciplines = selectedDisciplines,
                onToggleDiscipline = { code ->
                    selectedDisciplines = if (code in selectedDisciplines) {
                        // Tapping the only selected code leaves the set unchanged. Example:
                        // {9BALL} stays {9BALL}, while {9BALL, SNOOKER} with 9BALL tapped becomes
                        // {SNOOKER}.
                        if (selectedDisciplines.size == 1) selectedDisciplines else selectedDisciplines - code
                    } else {
                        selectedDisciplines + code
                    }
                },
                submitting = submitting,
                message = enrollmentMessage,
                onSubmit = {
                    val linkedSession = session
                    if (linkedSession == null) {
                        enrollmentMessage = "SIGN IN THROUGH PLAYER & TEAM CENTER FIRST"
                    } else if (!linkedSession.profileComplete) {
                        enrollmentMessage = "COMPLETE YOUR PLAYER PROFILE FIRST"
                    } else {
                        // Checks run in order: sign-in, then profile, then date. Only the first
                        // failing check sets the message, and the repository is called only when
                        // all pass. Example: "2012-5-7" parses to year 2012, month 5, day 7 and
                        // then still has to pass validateDate.
                        val birthDate = parseJuniorDate(birthDateText)
                        if (birthDate == null || !BilliardHutchJuniorsContract.validateDate(birthDate)) {
                            enrollmentMessage = "ENTER A VALID PRIVATE BIRTH DATE AS YYYY-MM-DD"
                        } else {
                            // Setting submitting first disables the submit button, because it is
                            // enabled only when not submitting, so a second tap cannot send
                            // another request while this one is pending.
                            submitting = true
                            enrollmentMessage = "SUBMITTING PRIVATE JUNIOR ENROLLMENT…"
                            enrollmentRepository.submitPending(
                                session = linkedSession,
                                draft = CloudJuniorEnrollmentDraft(
                                    birthDate = birthDate,
                                    publicProfileEnabled = publicProfileEnabled,
                                    disciplineCodes = selectedDisciplines
                                )
                            ) { error ->
                                submitting = false
                                // A null error means success, and the success text is shown. The
                                // card moves to its Submitted view only when observeMine reports
                                // the new state, not through this callback.
                                enrollmentMessage = error ?: "REQUEST SUBMITTED • GUARDIAN / ELIGIBILITY APPROVAL IS STILL REQUIRED"
                            }
                        }
                    }
                }
            )
            // The four status cards below are fixed text and do not read any screen state.
            JuniorsStatusCard(
                title = "JUNIOR WORLD RANKINGS",
                body = "Separate Junior rankings by cue sport and country. Junior 9-Ball, Heyball, Snooker, 3-Cushion and other games never get mixed into Open rankings.",
                status = "FOUNDATION READY",
                accent = JuniorsGreen
            )
            JuniorsStatusCard(
                title = "JUNIOR LEAGUES & TOURNAMENTS",
                body = "Age-band divisions can be configured by an event or country policy instead of forcing one worldwide junior age rule.",
                status = "DIVISION WIRING NEXT",
                accent = JuniorsGold
            )
            JuniorsStatusCard(
                title = "PLAYER DEVELOPMENT",
                body = "One permanent BHL identity can carry junior achievements and verified history forward into future Open competition.",
                status = "IDENTITY MODEL READY",
                accent = JuniorsBlue
            )
            JuniorsStatusCard(
                title = "JUNIOR LIVE EVENTS",
                body = "Competition eligibility, public-profile permission and live-stream authorization are separate gates. A junior match is never automatically approved for public broadcast.",
                status = "SAFETY GATE READY",
                accent = JuniorsGold
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 150.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF17150C)),
                border = BorderStroke(1.dp, Color(0xFF5A4B22))
            ) {}
        }
    }
}

/**
 * Stateless view of the enrollment section. It picks its content from the account state first and,
 * for a signed-in player with a complete profile, from the enrollment state. The input form
 * appears only in the NotSubmitted case, and every edit goes back through the callbacks.
 */
@Composable
private fun JuniorEnrollmentCard(
    accountState: CloudAccountState,
    enrollmentState: CloudJuniorEnrollmentState,
    birthDateText: String,
    onBirthDateText: (String) -> Unit,
    publicProfileEnabled: Boolean,
    onTogglePublicProfile: () -> Unit,
    selectedDisciplines: Set<String>,
    onToggleDiscipline: (String) -> Unit,
    submitting: Boolean,
    message: String,
    onSubmit: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = JuniorsPanel),
        border = BorderStroke(1.5.dp, JuniorsGreen)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("JUNIOR ENROLLMENT", color = JuniorsGreen, fontSize = 22.sp, fontWeight = FontWeight.Black)
            when (accountState) {
                CloudAccountState.Loading -> Text("CHECKING PLAYER ACCOUNT…", color = JuniorsMuted, fontSize = 17.sp)
                CloudAccountState.SignedOut -> Text(
                    "SIGN IN THROUGH PLAYER & TEAM CENTER BEFORE SUBMITTING A JUNIOR REQUEST.",
                    color = JuniorsGold,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                is CloudAccountState.SignedIn -> {
                    // Hides the form for an incomplete profile. onSubmit checks the same flag
                    // again, so both places must stay in line if this rule changes.
                    if (!accountState.session.profileComplete) {
                        Text(
                            "COMPLETE THE PLAYER PROFILE FIRST SO THE JUNIOR REQUEST CAN USE THE SAME PERMANENT BHL ID.",
                            color = JuniorsGold,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // Loading, NotSubmitted, Submitted and Error each get their own view; only
                        // NotSubmitted offers inputs.
                        when (enrollmentState) {
                            CloudJuniorEnrollmentState.Loading -> Text(
                                "CHECKING PRIVATE ENROLLMENT…",
                                color = JuniorsMuted,
                                fontSize = 17.sp
                            )
                            CloudJuniorEnrollmentState.NotSubmitted -> {
                                Text(
                                    "Submit a private request. This does not approve eligibility or authorize a livestream.",
                                    color = JuniorsText,
                                    fontSize = 17.sp
                                )
                                OutlinedTextField(
                                    value = birthDateText,
                                    onValueChange = onBirthDateText,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Private birth date (YYYY-MM-DD)") },
                                    singleLine = true
                                )
                                Text(
                                    text = "CUE SPORTS",
                                    color = JuniorsGold,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Black
                                )
                                // The ?: return@forEach skips a code with no catalog entry instead
                                // of drawing a button without a name.
                                JuniorEnrollmentDisciplineCodes.forEach { code ->
                                    val discipline = CueSportsCatalog.find(code) ?: return@forEach
                                    // A selected code gets the green border, a check mark and
                                    // green text; the same set membership decides all three.
                                    OutlinedButton(
                                        onClick = { onToggleDiscipline(code) },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                        border = BorderStroke(
                                            1.5.dp,
                                            if (code in selectedDisciplines) JuniorsGreen else JuniorsBorder
                                        )
                                    ) {
                                        Text(
                                            (if (code in selectedDisciplines) "✓ " else "") + discipline.displayName,
                                            color = if (code in selectedDisciplines) JuniorsGreen else JuniorsText,
                                            fontSize = 17.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                OutlinedButton(
                                    onClick = onTogglePublicProfile,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                                    border = BorderStroke(
                                        1.5.dp,
                                        if (publicProfileEnabled) JuniorsBlue else JuniorsBorder
                                    )
                                ) {
                                    // This choice is only sent as publicProfileEnabled in the
                                    // draft. Nothing on this screen makes a profile public.
                                    Text(
                                        if (publicProfileEnabled) "PUBLIC JUNIOR PROFILE: REQUESTED" else "PUBLIC JUNIOR PROFILE: OFF",
                                        color = if (publicProfileEnabled) JuniorsBlue else JuniorsMuted,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                Text(
                                    "A public-profile request does not publish the full birth date. It only records your preference for a future sanitized Junior profile after required approvals.",
                                    color = JuniorsMuted,
                                    fontSize = 15.sp
                                )
                                // Disabled while a submission is pending. The button label
                                // switches as well, so the user sees why it cannot be tapped.
                                Button(
                                    onClick = onSubmit,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp),
                                    enabled = !submitting,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = JuniorsGreen,
                                        contentColor = Color(0xFF031108)
                                    )
                                ) {
                                    Text(
                                        if (submitting) "SUBMITTING…" else "SUBMIT PRIVATE JUNIOR REQUEST",
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                            is CloudJuniorEnrollmentState.Submitted -> {
                                // Read-only summary of the stored request. Each approval gate is
                                // shown on its own line, so one approval never implies another.
                                Text(
                                    "REQUEST RECEIVED",
                                    color = JuniorsGreen,
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Black
                                )
                                Text(
                                    "Player: ${enrollmentState.request.playerId}",
                                    color = JuniorsText,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Only APPROVED gets the green color; any other consent status is
                                // shown in gold.
                                Text(
                                    "Guardian consent: ${enrollmentState.request.guardianConsentStatus.name}",
                                    color = if (enrollmentState.request.guardianConsentStatus == JuniorConsentStatus.APPROVED) JuniorsGreen else JuniorsGold,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    "Eligibility verified: ${if (enrollmentState.request.eligibilityVerified) "YES" else "NO"}",
                                    color = if (enrollmentState.request.eligibilityVerified) JuniorsGreen else JuniorsGold,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Unlike the other two gates, a missing livestream authorization
                                // is shown in red.
                                Text(
                                    "Public livestream authorized: ${if (enrollmentState.request.liveStreamAuthorized) "YES" else "NO"}",
                                    color = if (enrollmentState.request.liveStreamAuthorized) JuniorsGreen else JuniorsRed,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    "Until the required approvals are complete, this remains a private enrollment request and does not create a public junior profile or authorize a junior broadcast.",
                                    color = JuniorsMuted,
                                    fontSize = 16.sp
                                )
                            }
                            is CloudJuniorEnrollmentState.Error -> Text(
                                enrollmentState.message,
                                color = JuniorsRed,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // The footer message is drawn in every branch, so validation and submit results stay
            // visible even when the form is hidden.
            Text(message, color = JuniorsMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Fixed information card. The accent colors only the title. The minimum height of 180 dp keeps
 * short cards from shrinking below their neighbors.
 */
@Composable
private fun JuniorsStatusCard(
    title: String,
    body: String,
    status: String,
    accent: Color
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 180.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = JuniorsPanel),
        border = BorderStroke(1.dp, JuniorsBorder)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(title, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
                text = body,
                color = JuniorsText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = status,
                color = JuniorsMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Checks only the shape of the text, not whether the date is real: it needs exactly three
 * hyphen-separated integer parts. Example: "2012-05-07" gives JuniorDate(2012, 5, 7), and
 * "2012-13-40" also parses, leaving range checks to validateDate.
 */
private fun parseJuniorDate(value: String): JuniorDate? {
    val parts = value.trim().split('-')
    // "20120507" has no hyphen and splits into one part, and an empty string also gives one part,
    // so both return null here.
    if (parts.size != 3) return null
    // Any empty part fails toIntOrNull and returns null. Example: "-2012-05" splits into "",
    // "2012", "05", and the empty first part rejects it.
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null
    return JuniorDate(year = year, month = month, day = day)
}
