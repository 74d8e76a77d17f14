/*
 * Builds the cloud league hub screen. It first observes the player account, and once a signed-in
 * session exists it subscribes to two league directories: all leagues, and those the current user
 * directs. What shows depends on the account state: a loading card, a sign-in prompt, a
 * finish-profile prompt, or the player card with a toggled league creator. The creator validates
 * the form and then calls the league repository. Creator outcomes go into the shared
 * actionMessage, shown below the account area. A saved simulator flag swaps the whole screen for
 * LeagueCenterScreen, with a button to return. Small private composables draw the cards, fields,
 * choice buttons and titles.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone

/**
 * Dark palette used by every composable in this file; borders, accents and status text all pick
 * from these values.
 */
private val LeagueCloudBackground = Color(0xFF040806)
private val LeagueCloudPanel = Color(0xFF101713)
private val LeagueCloudBorder = Color(0xFF2B4636)
private val LeagueCloudGreen = Color(0xFF55C64B)
private val LeagueCloudGold = Color(0xFFF4C84B)
private val LeagueCloudBlue = Color(0xFF5D8FEA)
private val LeagueCloudText = Color(0xFFF4F8F5)
private val LeagueCloudMuted = Color(0xFFB3BDB5)
private val LeagueCloudRed = Color(0xFFFF6871)

@Composable
fun CloudLeagueCenterScreen() {
    // The repositories are created once and reused across recompositions, so the effect keys below
    // stay stable and subscriptions are not restarted on every redraw.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val leagueRepository = remember { CloudLeagueRepository() }
    val directoryRepository = remember { CloudLeagueDirectoryRepository() }
    // These use plain remember, so recreation loses them and they refill from the observers; the
    // flags and message below use rememberSaveable and survive recreation.
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var allState by remember { mutableStateOf(CloudLeagueDirectoryState()) }
    var myState by remember { mutableStateOf(CloudLeagueDirectoryState()) }
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var showSimulator by rememberSaveable { mutableStateOf(false) }
    var actionMessage by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed only on the repository, so the account listener starts once; the function returned by
    // observeAccount is called on dispose so the listener does not outlive the screen.
    DisposableEffect(accountRepository) {
        val stop = accountRepository.observeAccount { accountState = it }
        onDispose { stop() }
    }

    // session is null unless the account is SignedIn; its uid, not the whole session, keys the
    // directory effect below.
    val session = (accountState as? CloudAccountState.SignedIn)?.session
    val uid = session?.uid

    // Keyed on uid, so the subscriptions restart only when the signed-in identity changes (sign
    // in, sign out, switching account), not when other session fields such as displayName change.
    DisposableEffect(directoryRepository, uid) {
        if (session == null) {
            // Resetting both states on sign-out drops the previous account's leagues and turns off
            // loading, so stale lists are not carried into the next session.
            allState = CloudLeagueDirectoryState(loading = false)
            myState = CloudLeagueDirectoryState(loading = false)
            // DisposableEffect must end with an onDispose result, so an empty one is given when
            // nothing was subscribed.
            onDispose { }
        } else {
            val stopAll = directoryRepository.observeAll { allState = it }
            val stopMine = directoryRepository.observeDirectedByCurrentUser { myState = it }
            onDispose {
                // The handles are nullable, so each is removed only if the repository returned
                // one; both go when uid changes or the screen leaves composition.
                stopAll?.remove()
                stopMine?.remove()
            }
        }
    }

    // The early return skips the whole cloud UI, but the two effects above were already called, so
    // the account and directory subscriptions keep running while the simulator is shown.
    if (showSimulator) {
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(
                onClick = { showSimulator = false },
                modifier = Modifier.fillMaxWidth().height(58.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, LeagueCloudGold),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    text = "RETURN TO REAL CLOUD LEAGUE CENTER",
                    color = LeagueCloudGold,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            LeagueCenterScreen()
        }
        return
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LeagueCloudBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "BILLIARDHUTCH LEAGUES",
                color = LeagueCloudText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "Real cloud leagues for Real 8-Ball and cue sports worldwide.",
                color = LeagueCloudMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 25.sp,
            )

            // Binding the state in the when subject lets the SignedIn branch smart-cast and read
            // state.session.
            when (val state = accountState) {
                CloudAccountState.Loading -> LeagueCloudMessage(
                    title = "CHECKING YOUR PLAYER ACCOUNT",
                    message = "Loading your permanent BilliardHutch identity…",
                    loading = true,
                )
                CloudAccountState.SignedOut -> LeagueCloudMessage(
                    title = "SIGN IN TO USE CLOUD LEAGUES",
                    message = "Create or sign in to your BilliardHutch player account from Player & Team Center first.",
                )
                is CloudAccountState.SignedIn -> {
                    // An incomplete profile shows only this prompt, so the create button and
                    // creator card cannot be reached until the profile is complete.
                    if (!state.session.profileComplete) {
                        LeagueCloudMessage(
                            title = "FINISH YOUR PLAYER PROFILE",
                            message = "A permanent BHL player ID is required before league participation.",
                        )
                    } else {
                        // Null display name falls back to "PLAYER READY"; null location parts
                        // become empty strings, so city null, region "CA", country "US" renders ",
                        // CA US".
                        LeagueCloudMessage(
                            title = state.session.displayName?.uppercase() ?: "PLAYER READY",
                            message = "PLAYER ID • ${state.session.playerId}\n${state.session.city ?: ""}, ${state.session.regionCode ?: ""} ${state.session.countryCode ?: ""}",
                            accent = LeagueCloudGreen,
                        )
                        // Toggling the creator also clears actionMessage, so an old success or
                        // error card does not linger beside a freshly opened form.
                        Button(
                            onClick = {
                                showCreate = !showCreate
                                actionMessage = null
                            },
                            modifier = Modifier.fillMaxWidth().height(68.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LeagueCloudGreen,
                                contentColor = Color.White,
                            ),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            Text(
                                text = if (showCreate) "CLOSE LEAGUE CREATOR" else "CREATE A LEAGUE",
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                        if (showCreate) {
                            // Closing the creator on success removes LeagueCreateCard from
                            // composition, which drops its saved form fields, so the next open
                            // starts from the session defaults again.
                            LeagueCreateCard(
                                session = state.session,
                                repository = leagueRepository,
                                onMessage = { actionMessage = it },
                                onCreated = {
                                    actionMessage = "LEAGUE CREATED • IT IS NOW IN YOUR CLOUD LEAGUE DIRECTORY"
                                    showCreate = false
                                },
                            )
                        }
                    }
                }
            }

            // Styling is chosen by substring: any message containing "CREATED", whatever its
            // source, gets the SUCCESS title and green accent; every other message gets the gold
            // LEAGUE CENTER card.
            actionMessage?.let {
                LeagueCloudMessage(
                    title = if (it.contains("CREATED")) "SUCCESS" else "LEAGUE CENTER",
                    message = it,
                    accent = if (it.contains("CREATED")) LeagueCloudGreen else LeagueCloudGold,
                )
            }

            // Both directory sections appear only with a session, even when the profile is
            // incomplete; it is the session, and its uid marks directed leagues in the browse
            // list.
            session?.let {
                LeagueSectionTitle("MY DIRECTOR LEAGUES")
                // Branch order sets priority: loading wins over an error, and an error over the
                // empty message, so the empty card shows only after a finished, error-free load.
                when {
                    myState.loading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = LeagueCloudGreen,
                    )
                    myState.errorMessage != null -> LeagueCloudMessage(
                        title = "YOUR LEAGUES COULD NOT LOAD",
                        message = myState.errorMessage.orEmpty(),
                        accent = LeagueCloudRed,
                    )
                    // Reached only when loading is false and errorMessage is null.
                    myState.leagues.isEmpty() -> LeagueCloudMessage(
                        title = "NO DIRECTOR LEAGUES YET",
                        message = "Create a league above. Player join requests and director operations will attach to these real cloud records.",
                    )
                    else -> myState.leagues.forEach { summary ->
                        LeagueSummaryCard(summary, director = true)
                    }
                }

                LeagueSectionTitle("BROWSE CLOUD LEAGUES")
                when {
                    allState.loading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = LeagueCloudGreen,
                    )
                    allState.errorMessage != null -> LeagueCloudMessage(
                        title = "LEAGUE DIRECTORY COULD NOT LOAD",
                        message = allState.errorMessage.orEmpty(),
                        accent = LeagueCloudRed,
                    )
                    allState.leagues.isEmpty() -> LeagueCloudMessage(
                        title = "NO CLOUD LEAGUES PUBLISHED YET",
                        message = "The directory is real and currently empty. Demo teams are not being presented as real players.",
                    )
                    else -> allState.leagues.forEach { summary ->
                        LeagueSummaryCard(summary, director = summary.directorUids.contains(it.uid))
                    }
                }
            }

            // The simulator button sits outside the session check, so it is available while
            // loading, signed out or with an incomplete profile.
            OutlinedButton(
                onClick = { showSimulator = true },
                modifier = Modifier.fillMaxWidth().height(62.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, LeagueCloudBlue),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    text = "OPEN PRACTICE LEAGUE SIMULATOR",
                    color = LeagueCloudBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = "SIMULATOR DATA IS PRACTICE ONLY • CLOUD LEAGUES ABOVE ARE THE REAL PLATFORM DATA PATH",
                modifier = Modifier.fillMaxWidth(),
                color = LeagueCloudMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
        }
    }
}

/**
 * Holds the league form as saved state seeded from the session. Each field trims or filters its
 * input as it is typed. On submit, the form is packed into a CloudLeagueInput and checked with
 * CloudLeagueContract.validateLeague. A non-null result is sent to onMessage. A null result starts
 * repository.createLeague, with the button disabled until the callback resets saving. Success is
 * reported through onCreated, failures through onMessage.
 */
@Composable
private fun LeagueCreateCard(
    session: CloudAccountSession,
    repository: CloudLeagueRepository,
    onMessage: (String) -> Unit,
    onCreated: () -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    // Country falls back to "US" when the session has none; region and city fall back to empty
    // strings.
    var country by rememberSaveable { mutableStateOf(session.countryCode ?: "US") }
    var region by rememberSaveable { mutableStateOf(session.regionCode.orEmpty()) }
    var city by rememberSaveable { mutableStateOf(session.city.orEmpty()) }
    // Seeded with the device's default time zone ID; the user may overwrite it with any text up to
    // 64 characters.
    var timeZone by rememberSaveable { mutableStateOf(TimeZone.getDefault().id) }
    var game by rememberSaveable { mutableStateOf("REAL8") }
    // The race is held as text so the field can be empty while editing; it is parsed only on
    // submit.
    var race by rememberSaveable { mutableStateOf("7") }
    var participant by rememberSaveable { mutableStateOf(CloudLeagueParticipantType.TEAM) }
    var division by rememberSaveable { mutableStateOf(WorldCompetitionDivision.OPEN) }
    var policyId by rememberSaveable { mutableStateOf("") }
    // Plain remember: saving is not restored after recreation, so a request in flight at that
    // moment leaves the new button enabled.
    var saving by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCloudPanel),
        border = androidx.compose.foundation.BorderStroke(1.dp, LeagueCloudBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("CREATE REAL CLOUD LEAGUE", color = LeagueCloudGold, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // take() caps every edit, including pasted text, so an 85-character paste keeps only
            // its first 80 characters.
            LeagueTextField("LEAGUE NAME", name) { name = it.take(80) }
            LeagueTextField("CITY", city) { city = it.take(60) }
            LeagueTextField("REGION / STATE / PROVINCE", region) { region = it.take(20) }
            // Uppercasing runs before the cut, so typing "gbr" stores "GB".
            LeagueTextField("COUNTRY CODE", country) { country = it.uppercase().take(2) }
            LeagueTextField("TIME ZONE", timeZone) { timeZone = it.take(64) }
            LeagueTextField("GAME CODE • REAL8 / 9BALL / HEYBALL / SNOOKER / 3CUSHION", game) {
                game = it.uppercase().take(32)
            }
            LeagueTextField("DEFAULT RACE / TARGET", race, KeyboardType.Number) {
                // Non-digits are dropped first and then the result is cut to three characters:
                // "1a2b34" becomes "123".
                race = it.filter { char -> char.isDigit() }.take(3)
            }
            Text("WHO COMPETES?", color = LeagueCloudMuted, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LeagueChoiceButton("TEAMS", participant == CloudLeagueParticipantType.TEAM, modifier = Modifier.weight(1f)) {
                    participant = CloudLeagueParticipantType.TEAM
                }
                LeagueChoiceButton("PLAYERS", participant == CloudLeagueParticipantType.PLAYER, modifier = Modifier.weight(1f)) {
                    participant = CloudLeagueParticipantType.PLAYER
                }
            }
            Text("COMPETITION DIVISION", color = LeagueCloudMuted, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing OPEN clears the policy ID; choosing JUNIOR keeps any earlier value,
                // which is then shown again in the policy field.
                LeagueChoiceButton("OPEN", division == WorldCompetitionDivision.OPEN, modifier = Modifier.weight(1f)) {
                    division = WorldCompetitionDivision.OPEN
                    policyId = ""
                }
                LeagueChoiceButton("JUNIORS", division == WorldCompetitionDivision.JUNIOR, modifier = Modifier.weight(1f)) {
                    division = WorldCompetitionDivision.JUNIOR
                }
            }
            // The policy field and its note appear only for the JUNIOR division.
            if (division == WorldCompetitionDivision.JUNIOR) {
                LeagueTextField("JUNIOR POLICY ID", policyId) { policyId = it.uppercase().take(64) }
                Text(
                    text = "Junior leagues require the protected BilliardHutch Juniors eligibility/guardian policy path.",
                    color = LeagueCloudMuted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
            Button(
                onClick = {
                    val input = CloudLeagueInput(
                        name = name,
                        countryCode = country,
                        regionCode = region,
                        city = city,
                        timeZoneId = timeZone,
                        disciplineCode = game,
                        participantType = participant,
                        competitionDivision = division,
                        juniorPolicyId = policyId.takeIf { division == WorldCompetitionDivision.JUNIOR && it.isNotBlank() },
                        defaultRaceTo = race.toIntOrNull() ?: 0,
                    )
                    CloudLeagueContract.validateLeague(input)?.let {
                        onMessage(it)
                    } ?: run {
                        saving = true
                        // saving is cleared first on every outcome; an error goes to onMessage, an
                        // ID triggers onCreated, and if both are null the button just re-enables.
                        repository.createLeague(input) { leagueId, error ->
                            saving = false
                            if (error != null) onMessage(error) else if (leagueId != null) onCreated()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(66.dp),
                enabled = !saving,
                colors = ButtonDefaults.buttonColors(containerColor = LeagueCloudGold, contentColor = Color.Black),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    text = if (saving) "CREATING…" else "CREATE LEAGUE",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * Read-only card for one directory entry; director switches the border to green and adds the
 * director note to the status line.
 */
@Composable
private fun LeagueSummaryCard(league: CloudLeagueSummary, director: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCloudPanel),
        border = androidx.compose.foundation.BorderStroke(1.dp, if (director) LeagueCloudGreen else LeagueCloudBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(league.name.uppercase(), color = LeagueCloudText, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // The discipline code is converted through
            // CloudLeagueContract.canonicalDisciplineName, while division and participant type
            // show their enum names as they are.
            Text(
                text = "${CloudLeagueContract.canonicalDisciplineName(league.disciplineCode)} • ${league.competitionDivision.name} • ${league.participantType.name}",
                color = LeagueCloudGold,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "${league.city}, ${league.regionCode} ${league.countryCode} • ${league.timeZoneId}",
                color = LeagueCloudMuted,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            // Underscores in the status enum name become spaces, so a constant named A_B reads "A
            // B".
            Text(
                text = "${league.status.name.replace('_', ' ')} • DEFAULT RACE ${league.defaultRaceTo}${if (director) " • YOU ARE A DIRECTOR" else ""}",
                color = if (director) LeagueCloudGreen else LeagueCloudBlue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Stateless field: the caller owns the value and applies its trimming inside onValueChange. The
 * callback is last so callers can pass it as a trailing lambda and skip keyboardType.
 */
@Composable
private fun LeagueTextField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * Selected options render as a filled green button, others as outlined buttons of the same height,
 * so a row of choices keeps aligned; the caller's modifier carries the row weight.
 */
@Composable
private fun LeagueChoiceButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.height(58.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LeagueCloudGreen),
            shape = RoundedCornerShape(12.dp),
        ) { Text(label, fontSize = 16.sp, fontWeight = FontWeight.Black) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(58.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, LeagueCloudBorder),
            shape = RoundedCornerShape(12.dp),
        ) { Text(label, color = LeagueCloudText, fontSize = 16.sp, fontWeight = FontWeight.Black) }
    }
}

/**
 * Gold heading whose top padding adds to the column spacing, separating the directory sections.
 */
@Composable
private fun LeagueSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 8.dp),
        color = LeagueCloudGold,
        fontSize = 21.sp,
        fontWeight = FontWeight.Black,
    )
}

/**
 * Generic centered notice card used for account states, action messages, directory errors and
 * empty lists; accent colors only the title, and the border always uses LeagueCloudBorder.
 */
@Composable
private fun LeagueCloudMessage(
    title: String,
    message: String,
    accent: Color = LeagueCloudGold,
    loading: Boolean = false,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCloudPanel),
        border = androidx.compose.foundation.BorderStroke(1.dp, LeagueCloudBorder),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner is drawn above the title only when loading is set, as for the account
            // check.
            if (loading) CircularProgressIndicator(color = LeagueCloudGreen)
            Text(title, color = accent, fontSize = 19.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(message, color = LeagueCloudText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.sp)
        }
    }
}
