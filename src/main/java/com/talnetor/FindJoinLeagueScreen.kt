/*
 * Lets a signed-in player search for registration-open player leagues by country, region and
 * optional city, pick one, choose a division and send a join request. Three repositories feed
 * Compose state. The account observer decides which branch of the screen shows, the join-request
 * observer supplies the player's existing requests, and the discovery repository fills search
 * results and division lists through callbacks. On the first signed-in session with a complete
 * profile, the fields are prefilled from the session and one automatic search runs for that uid.
 * Results are filtered again against the current field values before display, and each league
 * card's buttons follow the status of the latest request for that league.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

/**
 * Dark palette used by the screen and its private helper composables; red, gold, green and blue
 * accents mark errors, cautions, success and empty results in the notice panels.
 */
private val FindLeagueBackground = Color(0xFF040806)
private val FindLeaguePanel = Color(0xFF101713)
private val FindLeagueBorder = Color(0xFF315A41)
private val FindLeagueGreen = Color(0xFF55C64B)
private val FindLeagueGold = Color(0xFFF4C84B)
private val FindLeagueBlue = Color(0xFF5D8FEA)
private val FindLeagueText = Color(0xFFF4F8F5)
private val FindLeagueMuted = Color(0xFFB3BDB5)
private val FindLeagueRed = Color(0xFFFF6871)

/**
 * Owns all screen state and wires the repositories to it; onBack is invoked only by the top
 * button, and every other action stays on this screen and reports its outcome through the notice
 * panel or the search and division states.
 */
@Composable
fun FindJoinLeagueScreen(
    onBack: () -> Unit
) {
    // remember keeps one instance of each repository across recompositions, so the observers and
    // callbacks below stay bound to the same objects until the screen leaves composition.
    val accountRepository = remember { BilliardHutchCloudRepository() }

    val discoveryRepository = remember { FindJoinLeagueRepository() }
    // Used both to observe the player's existing join requests and to submit or withdraw them.
    val joinRepository = remember { CompetitionJoinRepository() }
    // Starts as Loading so the checking-account notice shows until the account observer delivers
    // its first state.
    var accountState by remember {
        mutableStateOf<CloudAccountState>(CloudAccountState.Loading)
    }

    // Holds the player's join requests; each league card reads it to find the latest request for
    // that league.
    var joinState by remember {
        mutableStateOf(CompetitionJoinDirectoryState())
    }

    // Plain remember, not saveable, so after activity recreation this returns to its default while
    // the saved search fields keep their values.
    var searchState by remember {
        mutableStateOf(FindJoinLeagueSearchState())
    }

    var divisionState by remember {
        mutableStateOf(FindJoinLeagueDivisionState())
    }

    // Saveable so typed search text survives recreation; each field normalizes its input before
    // storing it here.
    var country by rememberSaveable {
        mutableStateOf("")
    }

    var region by rememberSaveable {
        mutableStateOf("")
    }

    var city by rememberSaveable {
        mutableStateOf("")
    }

    // Uid for which the prefill and automatic search have already run, or empty before that; saved
    // so a recreated screen does not overwrite the user's edited fields.
    var initializedForUid by rememberSaveable {
        mutableStateOf("")
    }

    // Only its leagueId is compared, to highlight the matching card and to decide where the
    // division picker appears.
    var selectedLeague by remember {
        mutableStateOf<CloudLeagueSummary?>(null)
    }

    // Empty means no division is chosen; the join button stays disabled while this is blank.
    var selectedDivisionId by rememberSaveable {
        mutableStateOf("")
    }

    // League whose join request is in flight, or empty when none; it disables that league's join
    // button and switches its label to SENDING.
    var joiningLeagueId by rememberSaveable {
        mutableStateOf("")
    }

    // Message shown in the LEAGUE JOIN panel; once set it stays until another message replaces it,
    // since nothing on this screen sets it back to null.
    var notice by rememberSaveable {
        mutableStateOf<String?>(null)
    }

    // Keyed on the repository, so it subscribes once; calling the returned unsubscribe function on
    // dispose stops the callback from writing state after the screen leaves.
    DisposableEffect(accountRepository) {
        val unsubscribe = accountRepository.observeAccount { state ->
            accountState = state
        }

        onDispose {
            unsubscribe()
        }
    }

    // uid is null unless the account is SignedIn; it keys both effects below, so signing in, out
    // or switching users restarts them.
    val signedInAccount = accountState as? CloudAccountState.SignedIn
    val signedInSession = signedInAccount?.session
    val uid = signedInSession?.uid

    // Keyed on uid so observation restarts when the signed-in user changes even though observeMine
    // takes no uid; a null registration simply means nothing is removed on dispose.
    DisposableEffect(joinRepository, uid) {
        val registration = joinRepository.observeMine { state ->
            joinState = state
        }

        onDispose {
            registration?.remove()
        }
    }

    // Runs on each uid change and reads the session captured from the composition in which it
    // launched; with no signed-in session it does nothing.
    LaunchedEffect(uid) {
        val session = signedInSession ?: return@LaunchedEffect

        // Early return keeps the prefill one-shot per user: once initializedForUid equals the
        // session uid, a rerun for that same uid leaves the fields as the user edited them, and an
        // incomplete profile is never prefilled.
        if (!session.profileComplete || session.uid == initializedForUid) {
            return@LaunchedEffect
        }

        // Country and region come from the session, with missing codes becoming empty strings;
        // city always starts empty.
        country = session.countryCode.orEmpty()
        region = session.regionCode.orEmpty()
        city = ""
        // Recorded before the search starts, so the prefill counts as done even when the query
        // below fails validation.
        initializedForUid = session.uid

        // Built from the values just assigned above, so the automatic search uses the prefilled
        // codes.
        val query = FindJoinLeagueQuery(
            countryCode = country,
            regionCode = region,
            city = city
        )

        // validate returns null for an acceptable query and an error message otherwise; an invalid
        // prefill skips the automatic search silently, with no notice.
        if (FindJoinLeagueContract.validate(query) == null) {
            // Loading is set before the call so the spinner shows at once; the callback then
            // replaces the whole search state, including any error message.
            searchState = FindJoinLeagueSearchState(loading = true)
            discoveryRepository.search(query) { result ->
                searchState = result
            }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = FindLeagueBackground
    ) {
        // Scrollable single column; every block below stacks with 14 dp spacing, so long league
        // lists scroll with the header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Only this control calls onBack.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp),
                border = BorderStroke(1.dp, FindLeagueGold),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text(
                    "BACK TO PLAYER & TEAM CENTER",
                    color = FindLeagueGold,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }

            Text(
                text = "FIND & JOIN A LEAGUE",
                color = FindLeagueText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = "Find registration-open individual-player leagues in your state or region. Your permanent BHL player identity is used automatically.",
                color = FindLeagueMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )

            // Loading and SignedOut show a notice only; SignedIn shows the identity card and
            // search form, or a finish-profile notice when the profile is incomplete.
            when (val state = accountState) {
                CloudAccountState.Loading -> {
                    FindLeagueNotice(
                        title = "CHECKING PLAYER ACCOUNT",
                        body = "Loading your permanent BilliardHutch identity…",
                        accent = FindLeagueGold,
                        loading = true
                    )
                }

                CloudAccountState.SignedOut -> {
                    FindLeagueNotice(
                        title = "SIGN IN REQUIRED",
                        body = "Open Player & Team Center first, sign in, and finish your player profile.",
                        accent = FindLeagueRed
                    )
                }

                is CloudAccountState.SignedIn -> {
                    val session = state.session
                    val playerId = session.playerId
                    val playerName = session.displayName

                    // Joining later needs a non-blank player ID and name, so the search form is
                    // hidden unless the profile is complete and both are present.
                    if (!session.profileComplete || playerId.isNullOrBlank() || playerName.isNullOrBlank()) {
                        FindLeagueNotice(
                            title = "FINISH YOUR PLAYER PROFILE",
                            body = "A permanent BHL player ID and player name are required before joining a league.",
                            accent = FindLeagueRed
                        )
                    } else {
                        // Missing session location parts become blanks, for example city null,
                        // region "CA" and country "US" give ", CA US".
                        FindLeagueNotice(
                            title = playerName.uppercase(Locale.ROOT),
                            body = "$playerId\n${session.city.orEmpty()}, ${session.regionCode.orEmpty()} ${session.countryCode.orEmpty()}",
                            accent = FindLeagueGreen
                        )

                        // Uppercased, stripped to letters and cut to two characters, for example
                        // "us1a" becomes "US1A", then "USA", then "US".
                        FindLeagueSearchField(
                            label = "COUNTRY CODE",
                            value = country,
                            onValueChange = {
                                country = it.uppercase(Locale.ROOT).filter(Char::isLetter).take(2)
                            }
                        )

                        // Uppercased and capped at 12 characters with no character filter, for
                        // example "new south wales" becomes "NEW SOUTH WA".
                        FindLeagueSearchField(
                            label = "STATE / REGION",
                            value = region,
                            onValueChange = {
                                region = it.uppercase(Locale.ROOT).take(12)
                            }
                        )

                        // Stored as typed apart from a 60-character cap; no case change.
                        FindLeagueSearchField(
                            label = "CITY • OPTIONAL",
                            value = city,
                            onValueChange = {
                                city = it.take(60)
                            }
                        )

                        // On a validation error only the notice changes and the previous results
                        // stay. On success the selected league and division are cleared so no
                        // stale division picker remains, and a new search starts with loading set.
                        Button(
                            onClick = {
                                val query = FindJoinLeagueQuery(
                                    countryCode = country,
                                    regionCode = region,
                                    city = city
                                )
                                val error = FindJoinLeagueContract.validate(query)

                                if (error != null) {
                                    notice = error
                                } else {
                                    selectedLeague = null
                                    selectedDivisionId = ""
                                    searchState = FindJoinLeagueSearchState(loading = true)
                                    discoveryRepository.search(query) { result ->
                                        searchState = result
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(68.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = FindLeagueGreen
                            )
                        ) {
                            Text(
                                "SEARCH LEAGUES",
                                fontSize = 21.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }

            // Accent is green only when the message starts with "REQUEST SENT", which here only
            // the successful submit message does; validation errors, repository errors and the
            // withdrawn message all show gold.
            notice?.let { message ->
                FindLeagueNotice(
                    title = "LEAGUE JOIN",
                    body = message,
                    accent = if (message.startsWith("REQUEST SENT")) {
                        FindLeagueGreen
                    } else {
                        FindLeagueGold
                    }
                )
            }

            // Shown while a search is in flight, whether it came from the automatic prefill or the
            // search button.
            if (searchState.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = FindLeagueGreen
                )
            }

            // A failed search shows its message here, and the results block below stays hidden
            // while this message is present.
            searchState.errorMessage?.let { message ->
                FindLeagueNotice(
                    title = "SEARCH COULD NOT LOAD",
                    body = message,
                    accent = FindLeagueRed
                )
            }

            // Local copy used by the join button's click handler further down, which relies on the
            // null check in the condition below.
            val session = signedInSession

            // Results render only after loading ends without an error, for a signed-in player
            // whose profile is complete.
            if (!searchState.loading && searchState.errorMessage == null && session != null && session.profileComplete) {
                // Rebuilt from the current fields rather than the query last searched, so editing
                // a field re-filters the displayed leagues immediately; if the fields no longer
                // validate, nothing is listed.
                val currentQuery = FindJoinLeagueQuery(
                    countryCode = country,
                    regionCode = region,
                    city = city
                )
                val queryValid = FindJoinLeagueContract.validate(currentQuery) == null
                val visibleLeagues = if (queryValid) {
                    FindJoinLeagueContract.visibleResults(
                        leagues = searchState.leagues,
                        query = currentQuery
                    )
                } else {
                    emptyList()
                }

                // Also reached when the current fields fail validation, since the visible list is
                // then forced empty.
                if (visibleLeagues.isEmpty()) {
                    FindLeagueNotice(
                        title = "NO OPEN PLAYER LEAGUES FOUND",
                        body = "Try another city or state/region. Only real registration-open PLAYER leagues are shown here.",
                        accent = FindLeagueBlue
                    )
                } else {
                    Text(
                        text = "OPEN LEAGUES",
                        color = FindLeagueGold,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Black
                    )

                    // For each visible league, the contract picks the player's latest request for
                    // that league from the observed requests; that request drives both the card's
                    // buttons and whether the division picker may show.
                    visibleLeagues.forEach { league ->
                        val latestRequest = FindJoinLeagueContract.latestRequestForLeague(
                            requests = joinState.requests,
                            leagueId = league.leagueId
                        )
                        val selected = selectedLeague?.leagueId == league.leagueId

                        // onJoin acts only when canRequestJoin allows it. Choosing a league
                        // replaces any earlier selection, clears the division and reloads the
                        // single shared division state, so at most one picker shows at a time.
                        FindLeagueCard(
                            league = league,
                            latest = latestRequest,
                            selected = selected,
                            onJoin = {
                                if (FindJoinLeagueContract.canRequestJoin(latestRequest)) {
                                    selectedLeague = league
                                    selectedDivisionId = ""
                                    divisionState = FindJoinLeagueDivisionState(loading = true)
                                    discoveryRepository.loadDivisions(league.leagueId) { result ->
                                        divisionState = result
                                    }
                                }
                            },
                            onWithdraw = {
                                if (
                                    latestRequest != null &&
                                    latestRequest.request.status == CompetitionJoinStatus.PENDING
                                ) {
                                    // Sent only for a PENDING request. The callback receives an
                                    // error message or null on success, which becomes "REQUEST
                                    // WITHDRAWN"; the card's status changes only once the observed
                                    // requests reflect the withdrawal.
                                    joinRepository.withdraw(
                                        requestId = latestRequest.request.requestId
                                    ) { error ->
                                        notice = error ?: "REQUEST WITHDRAWN"
                                    }
                                }
                            }
                        )

                        // Same test as selected above; the picker also requires canRequestJoin, so
                        // if the observed request for this league turns pending the picker
                        // disappears although selectedLeague is unchanged.
                        val selectedLeagueForCard =
                            selectedLeague?.leagueId == league.leagueId

                        if (selectedLeagueForCard && FindJoinLeagueContract.canRequestJoin(latestRequest)) {

                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = FindLeaguePanel
                                ),
                                border = BorderStroke(2.dp, FindLeagueGreen)
                            ) {
                                Column(
                                    modifier = Modifier.padding(14.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Text(
                                        text = "CHOOSE YOUR DIVISION",
                                        color = FindLeagueGold,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Black
                                    )

                                    // Checked in order: loading, then error, then an empty
                                    // division list, then the choices; only the last case lets a
                                    // division be selected.
                                    if (divisionState.loading) {
                                        CircularProgressIndicator(
                                            color = FindLeagueGreen
                                        )
                                    } else if (divisionState.errorMessage != null) {
                                        Text(
                                            text = divisionState.errorMessage.orEmpty(),
                                            color = FindLeagueRed,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    } else if (divisionState.divisions.isEmpty()) {
                                        Text(
                                            text = "This league needs at least one real division before players can join.",
                                            color = FindLeagueRed,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold,
                                            lineHeight = 22.sp
                                        )
                                    } else {
                                        // The chosen division renders as a filled green button and
                                        // the rest as outlined blue ones; tapping either kind
                                        // stores that divisionId.
                                        divisionState.divisions.forEach { division ->
                                            val divisionChoiceSelected =
                                                selectedDivisionId == division.divisionId

                                            // Only the division name is uppercased, for example
                                            // name "Open", city "Austin" and region "TX" give
                                            // "OPEN • Austin, TX".
                                            val divisionLabel =
                                                "${division.divisionName.uppercase(Locale.ROOT)}" +
                                                    " • ${division.city}, ${division.regionCode}"

                                            if (divisionChoiceSelected) {
                                                Button(
                                                    onClick = {
                                                        selectedDivisionId = division.divisionId
                                                    },
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .height(58.dp),
                                                    shape = RoundedCornerShape(12.dp),
                                                    colors = ButtonDefaults.buttonColors(
                                                        containerColor = FindLeagueGreen
                                                    )
                                                ) {
                                                    Text(
                                                        text = divisionLabel,
                                                        fontSize = 15.sp,
                                                        fontWeight = FontWeight.Black
                                                    )
                                                }
                                            } else {
                                                OutlinedButton(
                                                    onClick = {
                                                        selectedDivisionId = division.divisionId
                                                    },
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .height(58.dp),
                                                    shape = RoundedCornerShape(12.dp),
                                                    border = BorderStroke(
                                                        1.dp,
                                                        FindLeagueBlue
                                                    )
                                                ) {
                                                    Text(
                                                        text = divisionLabel,
                                                        color = FindLeagueText,
                                                        fontSize = 15.sp,
                                                        fontWeight = FontWeight.Black
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    // Enabled only when a division is chosen and this league has
                                    // no submit in flight, so a second tap cannot send a duplicate
                                    // request while the first is pending.
                                    Button(
                                        onClick = {
                                            val completePlayerId = session.playerId
                                            val completePlayerName = session.displayName

                                            if (completePlayerId == null || completePlayerName == null) {
                                                // Values are read at click time from the captured
                                                // session; a missing ID or name returns silently
                                                // without a notice.
                                                return@Button
                                            }

                                            if (selectedDivisionId.isBlank()) {
                                                // Repeats the enabled check at click time, reporting
                                                // through the notice instead of submitting.
                                                notice = "CHOOSE A DIVISION FIRST"
                                                return@Button
                                            }

                                            joiningLeagueId = league.leagueId

                                            joinRepository.submit(
                                                targetType = CompetitionJoinTargetType.LEAGUE,
                                                targetId = league.leagueId,
                                                participantType = CompetitionJoinParticipantType.PLAYER,
                                                participantId = completePlayerId,
                                                displayName = completePlayerName,
                                                requestedDivisionId = selectedDivisionId
                                            ) { requestId, error ->
                                                joiningLeagueId = ""

                                                // The in-flight flag is cleared first, which
                                                // re-enables the button either way. An error goes to
                                                // the notice; a returned requestId closes the picker
                                                // and shows the green success message; if both are
                                                // null only the flag clears.
                                                if (error != null) {
                                                    notice = error
                                                } else if (requestId != null) {
                                                    // Clearing the selection hides the picker and the
                                                    // division choice for this league.
                                                    selectedLeague = null
                                                    selectedDivisionId = ""

                                                    notice =
                                                        "REQUEST SENT • THE LEAGUE DIRECTOR CAN NOW APPROVE YOU"
                                                }
                                            }
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(68.dp),
                                        enabled =
                                            selectedDivisionId.isNotBlank() &&
                                                joiningLeagueId != league.leagueId,
                                        shape = RoundedCornerShape(16.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = FindLeagueGreen
                                        )
                                    ) {
                                        // Shows SENDING only for the league whose submit is in
                                        // flight.
                                        Text(
                                            text = when {
                                                joiningLeagueId == league.leagueId -> {
                                                    "SENDING…"
                                                }

                                                else -> {
                                                    "JOIN THIS LEAGUE"
                                                }
                                            },
                                            fontSize = 21.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fixed footer text that always shows below the results, whatever the account state.
            Text(
                text = "STATE / REGION SEARCH IS THE V1 PRODUCTION PATH • DISTANCE SEARCH WILL ACTIVATE WHEN PUBLIC VENUE COORDINATES ARE AVAILABLE",
                modifier = Modifier.fillMaxWidth(),
                color = FindLeagueMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Draws one league summary plus an action area chosen by the latest request's status: APPROVED
 * shows a disabled note, PENDING shows a disabled status plus a withdraw button, and any other
 * status or no request shows the join button. The parent's onJoin still checks canRequestJoin, so
 * that join button may do nothing for some statuses.
 */
@Composable
private fun FindLeagueCard(
    league: CloudLeagueSummary,
    latest: CloudCompetitionJoinRequest?,
    selected: Boolean,
    onJoin: () -> Unit,
    onWithdraw: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = FindLeaguePanel
        ),
        border = BorderStroke(
            1.dp,
            if (selected) FindLeagueGreen else FindLeagueBorder
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = league.name.uppercase(Locale.ROOT),
                color = FindLeagueText,
                fontSize = 21.sp,
                fontWeight = FontWeight.Black
            )

            // Discipline code is turned into a display name by CloudLeagueContract; the rest of
            // the line is fixed text.
            Text(
                text = CloudLeagueContract.canonicalDisciplineName(league.disciplineCode) +
                    " • PLAYER LEAGUE • REGISTRATION OPEN",
                color = FindLeagueGold,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 21.sp
            )

            // For example city "Austin", region "TX", country "US" and race 7 render as "Austin,
            // TX US • DEFAULT RACE 7".
            Text(
                text = "${league.city}, ${league.regionCode} ${league.countryCode} • DEFAULT RACE ${league.defaultRaceTo}",
                color = FindLeagueMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp
            )

            // A null latest request falls through to the join branch.
            when (latest?.request?.status) {
                CompetitionJoinStatus.APPROVED -> {
                    // Disabled with an empty click handler, so it only reports the approved state.
                    Button(
                        onClick = { },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp),
                        enabled = false
                    ) {
                        Text("APPROVED • SELECT YOUR DIVISION ON THE MAIN CENTER SCREEN")
                    }
                }

                CompetitionJoinStatus.PENDING -> {
                    Button(
                        onClick = { },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp),
                        enabled = false
                    ) {
                        Text(
                            "REQUEST SENT • WAITING FOR LEAGUE DIRECTOR",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black
                        )
                    }

                    // Calls back to the parent, which re-checks that the request is still PENDING
                    // before withdrawing.
                    OutlinedButton(
                        onClick = onWithdraw,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        border = BorderStroke(1.dp, FindLeagueRed)
                    ) {
                        Text(
                            "WITHDRAW REQUEST",
                            color = FindLeagueRed,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }

                else -> {
                    Button(
                        onClick = onJoin,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = FindLeagueGreen
                        )
                    ) {
                        Text(
                            "JOIN THIS LEAGUE",
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single-line outlined field that shows exactly the value it is given; all filtering and length
 * limits come from the caller's onValueChange.
 */
@Composable
private fun FindLeagueSearchField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        ),
        label = { Text(label) },
        singleLine = true
    )
}

/**
 * Centered card with an accent-colored title, a body and an optional spinner; the border stays the
 * same neutral color whatever the accent.
 */
@Composable
private fun FindLeagueNotice(
    title: String,
    body: String,
    accent: Color,
    loading: Boolean = false
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = FindLeaguePanel
        ),
        border = BorderStroke(1.dp, FindLeagueBorder)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the account Loading notice passes loading = true, so other notices show text
            // alone.
            if (loading) {
                CircularProgressIndicator(color = accent)
            }

            Text(
                text = title,
                color = accent,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )

            Text(
                text = body,
                color = FindLeagueText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
