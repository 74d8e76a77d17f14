/*
 * Drives real tournament creation for a signed-in director. The setup choices build up in one
 * PremiumTournamentSetup value, which is edited through the setup card and through the
 * DirectorChooser section that chooser picks. create validates that value and writes the
 * tournament. It then saves a percentage payout plan when that mode is chosen, and finally calls
 * openRegistration to move the tournament from DRAFT to REGISTRATION_OPEN. Each step runs in the
 * previous step's callback, and writing stays true until the chain ends. Once an id exists, the
 * screen replaces the card with a live view of the created tournament.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val DirectorBackground = Color(0xFF050806)
private val DirectorGreen = Color(0xFF49E58B)
private val DirectorGold = Color(0xFFFFC857)
private val DirectorRed = Color(0xFFFF5964)
private val DirectorText = Color(0xFFF5F8F6)
private val DirectorMuted = Color(0xFFA6B3AA)

/**
 * Real tournament setup: the director fills the premium setup card, reviews it, creates the event
 * (DRAFT, with its payout plan) and opens registration, after which players can sign up.
 */
@Composable
fun CloudTournamentDirectorScreen(onBackHome: () -> Unit) {
    // The repositories are created once and reused, and the account and tournament ones also key
    // the listeners below.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val tournamentRepository = remember { CloudTournamentRepository() }
    val lifecycleRepository = remember { CloudTournamentLifecycleRepository() }
    val payoutRepository = remember { CloudTournamentPayoutRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // The whole form is one value, and every field edit replaces it with a copy. It uses remember,
    // unlike chooser and the created id, so it is not restored from saved state.
    var setup by remember { mutableStateOf(PremiumTournamentSetup()) }
    // The setup section whose choices are shown under the card, or REVIEW.
    var chooser by rememberSaveable { mutableStateOf<String?>(null) }
    var createdTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    // Filled by the created-tournament listener; until then it stays an empty, non-loading state.
    var tournamentState by remember { mutableStateOf(CloudTournamentState(loading = false)) }
    // Stays set through the whole create, plan and registration chain, and disables the buttons
    // that start or reset that chain.
    var writing by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    BackHandler { onBackHome() }

    // The account listener runs while the screen is composed.
    val removeAccountListener = remember(accountRepository) {
        // remember keeps one subscription per repository. The returned remover goes to the effect
        // below, which calls it when the screen leaves composition.
        accountRepository.observeAccount { accountState = it }
    }
    CloudTournamentDirectorAccountListenerEffect(removeAccountListener)
    // The created tournament is followed live, so its move from DRAFT to REGISTRATION OPEN shows.
    val createdId = createdTournamentId
    if (createdId == null) {
        // The no-op effect in this branch means that switching back to no tournament disposes the
        // other branch's listener effect, which removes its listener.
        CloudTournamentDirectorNoTournamentEffect()
    } else {
        // A new id creates a new subscription, and its remover is handed to the listener effect.
        val removeTournamentListener = remember(tournamentRepository, createdId) {
            tournamentRepository.observeTournament(createdId) { tournamentState = it }
        }
        CloudTournamentDirectorTournamentListenerEffect(removeTournamentListener)
    }
    // Null unless the account is signed in; in that case the when below shows the sign-in notice.
    val session = (accountState as? CloudAccountState.SignedIn)?.session

    // Moves the tournament from DRAFT to REGISTRATION_OPEN through the lifecycle repository, and
    // ends the writing chain whether it succeeds or fails.
    fun openRegistration(tournamentId: String) {
        writing = true
        message = "OPENING REGISTRATION…"
        lifecycleRepository.advance(
            tournamentId,
            CloudTournamentStatus.DRAFT,
            CloudTournamentStatus.REGISTRATION_OPEN
        ) { error ->
            writing = false
            // A null error means success. The name comes from the current setup, not from the
            // stored tournament.
            message = error ?: "REGISTRATION OPEN • ${setup.tournamentName.trim().uppercase()} • PLAYERS CAN SIGN UP"
        }
    }

    // The review button only calls this when no error was shown, but the setup is validated again
    // here before anything is written.
    fun create(activeSession: CloudAccountSession) {
        PremiumTournamentSetupContract.validate(setup)?.let { error ->
            message = error
            return
        }
        // Computed before the write, so the sponsor money sent with the tournament and the pool
        // used for a percentage plan come from the same setup.
        val money = PremiumTournamentSetupContract.moneySummary(setup)
        writing = true
        message = "CREATING TOURNAMENT…"
        // Fields that are still null fall back to zero. The format falls back to
        // DOUBLE_ELIMINATION, the discipline to the contract default, and the draw to registration
        // order.
        tournamentRepository.createTournament(
            session = activeSession,
            input = CloudTournamentInput(
                name = setup.tournamentName.trim(),
                venue = setup.venue.trim(),
                city = setup.city.trim(),
                countryCode = setup.countryCode.trim(),
                format = setup.format ?: CloudTournamentFormat.DOUBLE_ELIMINATION,
                maxEntrants = setup.maxEntrants ?: 0,
                tableCount = setup.tableCount ?: 0,
                defaultRaceTo = setup.raceTo ?: 0,
                entryFeeCents = setup.entryFeeCents ?: 0L,
                greensFeeCents = setup.greensFeeCents ?: 0L,
                tournamentFeeCents = setup.tournamentFeeCents ?: 0L,
                addedMoneyCents = setup.addedMoneyCents ?: 0L,
                sponsorAddedMoneyCents = money.sponsorAddedMoneyCents,
                paidPlaces = setup.paidPlaces ?: 0,
                payoutMode = setup.payoutMode,
                payoutPercentages = setup.payoutPercentages,
                payoutFixedAmountsCents = setup.payoutFixedAmountsCents,
                disciplineCode = setup.disciplineCode ?: CloudTournamentContract.DEFAULT_DISCIPLINE_CODE,
                bracketPlacementMode = setup.bracketPlacementMode ?: TournamentBracketPlacementMode.REGISTRATION_ORDER
            )
        ) { tournamentId, error ->
            if (tournamentId == null) {
                // With no id, the form stays up with the error, because createdTournamentId is
                // still null.
                writing = false
                message = error ?: "TOURNAMENT COULD NOT BE CREATED"
                return@createTournament
            }
            // Setting the id switches the screen to the created view and starts its listener;
            // chooser is cleared so that no section stays open.
            createdTournamentId = tournamentId
            chooser = null
            // A percentage plan is locked against the projected pool before registration opens.
            if (setup.payoutMode == PremiumTournamentPayoutMode.PERCENTAGE) {
                payoutRepository.savePlan(
                    tournamentId,
                    CloudTournamentPayoutInput(money.projectedPrizePoolCents, setup.payoutPercentages)
                ) { planError ->
                    if (planError != null) {
                        // The tournament exists as DRAFT, but registration is not opened. The OPEN
                        // REGISTRATION button in the created view, shown while the status is
                        // DRAFT, can open it later.
                        writing = false
                        message = "CREATED AS DRAFT • PAYOUT PLAN NOT SAVED • $planError"
                    } else {
                        // Registration opens only after the plan has been saved.
                        openRegistration(tournamentId)
                    }
                }
            } else {
                openRegistration(tournamentId)
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = DirectorBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("REAL TOURNAMENT", color = DirectorText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                "Choose the game and format, add BilliardHutch IDs, set the field, tables and race.",
                color = DirectorMuted,
                fontSize = 16.sp
            )
            // Order matters: account loading comes first, then sign-in, then an existing
            // tournament, and only then the setup form.
            when {
                accountState is CloudAccountState.Loading ->
                    Text("Checking your account…", color = DirectorMuted)
                session == null ->
                    Text("SIGN IN REQUIRED", color = DirectorRed, fontWeight = FontWeight.Black)
                createdId != null -> {
                    val tournament = tournamentState.tournament
                    Text(
                        tournament?.name?.uppercase() ?: setup.tournamentName.trim().uppercase(),
                        color = DirectorGold,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black
                    )
                    if (tournament != null) {
                        // The pool is projected as if the field were full, using maxEntrants as
                        // the entrant count.
                        val pool = TournamentPrizePoolContract.fromFees(tournament, tournament.maxEntrants)
                        Text(
                            tournament.status.name.replace('_', ' ') + " • " +
                                TournamentQuickStartContract.summary(
                                    tournament.disciplineCode,
                                    tournament.format,
                                    tournament.maxEntrants,
                                    tournament.tableCount,
                                    tournament.defaultRaceTo
                                ),
                            color = DirectorText,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "PROJECTED PRIZE POOL ${CloudTournamentPayoutContract.dollars(pool.prizePoolCents)}",
                            color = DirectorGreen,
                            fontWeight = FontWeight.Bold
                        )
                        // Shown while the live status is DRAFT, which covers both a failed plan
                        // save and a failed registration step.
                        if (tournament.status == CloudTournamentStatus.DRAFT) {
                            Button(
                                onClick = { openRegistration(createdId) },
                                enabled = !writing,
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("OPEN REGISTRATION", fontWeight = FontWeight.Black) }
                        }
                    }
                    // Starting over clears the id, which also ends the tournament listener, and
                    // resets the form to its defaults.
                    OutlinedButton(
                        onClick = {
                            createdTournamentId = null
                            setup = PremiumTournamentSetup()
                            message = null
                        },
                        enabled = !writing,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("CREATE ANOTHER TOURNAMENT") }
                }
                else -> {
                    // Entrants, tables and race all open the same FIELD section.
                    PremiumTournamentSetupCard(
                        setup = setup,
                        onTournamentName = { setup = setup.copy(tournamentName = it) },
                        onVenue = { setup = setup.copy(venue = it) },
                        onCity = { setup = setup.copy(city = it) },
                        onCountry = { setup = setup.copy(countryCode = it) },
                        onChooseGame = { chooser = "GAME" },
                        onChooseFormat = { chooser = "FORMAT" },
                        onChooseDraw = { chooser = "DRAW" },
                        onChooseEntrants = { chooser = "FIELD" },
                        onChooseTables = { chooser = "FIELD" },
                        onChooseRace = { chooser = "FIELD" },
                        onChooseMoney = { chooser = "MONEY" },
                        onChoosePayouts = { chooser = "PAYOUTS" },
                        onChooseSponsors = { chooser = "SPONSORS" },
                        onReview = { chooser = "REVIEW" }
                    )
                    // session is non-null in this branch because the sign-in case is caught
                    // earlier, so create always gets a signed-in session.
                    DirectorChooser(
                        chooser = chooser,
                        setup = setup,
                        writing = writing,
                        onSetup = { setup = it },
                        onMessage = { message = it },
                        onCreate = { create(session) }
                    )
                }
            }
            message?.let { Text(it, color = DirectorGold, fontWeight = FontWeight.Bold) }
            OutlinedButton(onClick = onBackHome, modifier = Modifier.fillMaxWidth()) {
                Text("BACK TO TOURNAMENTS", fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * The choices of one setup section. Numbers and money are typed; a value that does not parse
 * leaves the section unset, so the card keeps asking for it.
 */
@Composable
private fun DirectorChooser(
    chooser: String?,
    setup: PremiumTournamentSetup,
    writing: Boolean,
    onSetup: (PremiumTournamentSetup) -> Unit,
    onMessage: (String?) -> Unit,
    onCreate: () -> Unit
) {
    // Section names are plain strings, and null or an unknown name shows no choices.
    when (chooser) {
        "GAME" -> CueSportsCatalog.disciplines.forEach { discipline ->
            OutlinedButton(onClick = { onSetup(setup.copy(disciplineCode = discipline.code)) }, modifier = Modifier.fillMaxWidth()) {
                Text(discipline.displayName)
            }
        }
        "FORMAT" -> TournamentQuickStartContract.formatOptions.forEach { option ->
            OutlinedButton(onClick = { onSetup(setup.copy(format = option.format)) }, modifier = Modifier.fillMaxWidth()) {
                Text(option.label)
            }
        }
        "DRAW" -> TournamentBracketPlacementContract.options.forEach { option ->
            OutlinedButton(onClick = { onSetup(setup.copy(bracketPlacementMode = option.mode)) }, modifier = Modifier.fillMaxWidth()) {
                Text(option.label)
            }
        }
        "FIELD" -> {
            // Each field keeps its own text, keyed by its label, and clearing the text sets the
            // value back to null.
            DirectorNumberField("Max entrants", setup.maxEntrants) { onSetup(setup.copy(maxEntrants = it)) }
            DirectorNumberField("Tables", setup.tableCount) { onSetup(setup.copy(tableCount = it)) }
            DirectorNumberField("Race to", setup.raceTo) { onSetup(setup.copy(raceTo = it)) }
        }
        "MONEY" -> {
            DirectorMoneyField("Entry fee", setup.entryFeeCents) { onSetup(setup.copy(entryFeeCents = it)) }
            DirectorMoneyField("Greens fee", setup.greensFeeCents) { onSetup(setup.copy(greensFeeCents = it)) }
            DirectorMoneyField("Tournament fee", setup.tournamentFeeCents) { onSetup(setup.copy(tournamentFeeCents = it)) }
            DirectorMoneyField("Added money", setup.addedMoneyCents) { onSetup(setup.copy(addedMoneyCents = it)) }
        }
        "PAYOUTS" -> {
            DirectorNumberField("Paid places", setup.paidPlaces) { onSetup(setup.copy(paidPlaces = it)) }
            // Tapping a mode only sets payoutMode; the percentage and fixed fields below are shown
            // whatever the mode.
            PremiumTournamentPayoutMode.entries.forEach { mode ->
                OutlinedButton(onClick = { onSetup(setup.copy(payoutMode = mode)) }, modifier = Modifier.fillMaxWidth()) {
                    Text(mode.name.replace('_', ' '))
                }
            }
            // Pieces that are not whole numbers are dropped, so "50, 3x, 20" stores [50, 20] while
            // the field keeps the text as typed.
            var percentages by rememberSaveable { mutableStateOf(setup.payoutPercentages.joinToString(",")) }
            OutlinedTextField(
                value = percentages,
                onValueChange = { raw ->
                    percentages = raw
                    onSetup(setup.copy(payoutPercentages = raw.split(',').mapNotNull { it.trim().toIntOrNull() }))
                },
                label = { Text("Payout percentages (e.g. 50,30,20)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // Starts empty rather than from the stored amounts, and pieces that parseCents rejects
            // are dropped.
            var fixed by rememberSaveable { mutableStateOf("") }
            OutlinedTextField(
                value = fixed,
                onValueChange = { raw ->
                    fixed = raw
                    onSetup(setup.copy(payoutFixedAmountsCents = raw.split(',').mapNotNull { TournamentMoneyText.parseCents(it) }))
                },
                label = { Text("Fixed payouts in dollars (e.g. 300,150)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
        "SPONSORS" -> {
            var sponsorName by rememberSaveable { mutableStateOf("") }
            var sponsorMoney by rememberSaveable { mutableStateOf("") }
            setup.sponsors.forEach { sponsor ->
                Text("${sponsor.name} • ${CloudTournamentPayoutContract.dollars(sponsor.contributionCents)}", color = DirectorText)
            }
            OutlinedTextField(
                value = sponsorName,
                onValueChange = { sponsorName = it.take(60) },
                label = { Text("Sponsor name") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // The amount text is normalized on every keystroke but parsed only when ADD SPONSOR is
            // tapped.
            OutlinedTextField(
                value = sponsorMoney,
                onValueChange = { sponsorMoney = TournamentMoneyText.normalizeInput(it) },
                label = { Text("Sponsor added money") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // A blank amount adds the sponsor at 0 cents. Text that parseCents rejects shows a
            // message and keeps both inputs. The name is added trimmed.
            OutlinedButton(
                onClick = {
                    val cents = if (sponsorMoney.isBlank()) 0L else TournamentMoneyText.parseCents(sponsorMoney)
                    if (cents == null) {
                        onMessage("ENTER SPONSOR MONEY AS DOLLARS AND CENTS")
                    } else {
                        onSetup(setup.copy(sponsors = setup.sponsors + PremiumTournamentSponsor(sponsorName.trim(), cents)))
                        sponsorName = ""
                        sponsorMoney = ""
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("ADD SPONSOR") }
        }
        "REVIEW" -> {
            // The result of validate decides both the error shown and whether the create button is
            // enabled.
            val error = PremiumTournamentSetupContract.validate(setup)
            val money = PremiumTournamentSetupContract.moneySummary(setup)
            Text(
                TournamentQuickStartContract.summary(
                    setup.disciplineCode ?: CloudTournamentContract.DEFAULT_DISCIPLINE_CODE,
                    setup.format ?: CloudTournamentFormat.DOUBLE_ELIMINATION,
                    setup.maxEntrants ?: 0,
                    setup.tableCount ?: 0,
                    setup.raceTo ?: 0
                ),
                color = DirectorText,
                fontWeight = FontWeight.Bold
            )
            Text(
                "PLAYER PAYS ${CloudTournamentPayoutContract.dollars(money.playerPaysCents)} • PROJECTED PRIZE POOL ${CloudTournamentPayoutContract.dollars(money.projectedPrizePoolCents)}",
                color = DirectorGreen,
                fontWeight = FontWeight.Bold
            )
            error?.let { Text(it, color = DirectorRed, fontWeight = FontWeight.Black) }
            Button(
                onClick = onCreate,
                enabled = !writing && error == null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("CREATE TOURNAMENT & OPEN REGISTRATION", fontWeight = FontWeight.Black) }
        }
    }
}

/**
 * Keeps only digits, at most four, so values run from 0 to 9999. For example, "12a3" becomes 123,
 * and an empty field gives null. The text is seeded from value only the first time for each label.
 */
@Composable
private fun DirectorNumberField(label: String, value: Int?, onValue: (Int?) -> Unit) {
    var text by rememberSaveable(label) { mutableStateOf(value?.toString().orEmpty()) }
    OutlinedTextField(
        value = text,
        onValueChange = { raw ->
            text = raw.filter(Char::isDigit).take(4)
            onValue(text.toIntOrNull())
        },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}

@Composable
private fun DirectorMoneyField(label: String, value: Long?, onValue: (Long?) -> Unit) {
    // Seeded from the stored cents as the dollars text with its leading dollar sign removed, so a
    // saved amount shows again when the section reopens.
    var text by rememberSaveable(label) {
        mutableStateOf(value?.let { CloudTournamentPayoutContract.dollars(it).removePrefix("$") }.orEmpty())
    }
    OutlinedTextField(
        value = text,
        onValueChange = { raw ->
            text = TournamentMoneyText.normalizeInput(raw)
            onValue(TournamentMoneyText.parseCents(text))
        },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
