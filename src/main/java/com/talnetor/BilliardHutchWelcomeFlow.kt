/*
 * Draws the onboarding screens an account passes through before membership, and the actions behind
 * their buttons. BilliardHutchFrontDoor picks one step composable from the step it is given, and
 * each step keeps its own form state in remember. The submit and save helpers at the end take
 * those state holders, guard on busy, clear messages, call the repository and write any error back
 * on completion. The step itself is never changed here: the composables reach outward only through
 * onNewUserConfirmationRequested and onAdmit, and otherwise wait for a new step argument.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

internal val DoorAccent = Color(0xFFFF8A1F)
internal val DoorSoft = Color(0xFFC9C4BA)
internal val DoorText = Color(0xFFF5F3EE)
internal val Brass = Color(0xFFD4A84B)

/**
 * The front door shown until the account is admitted as a member: welcome, join or sign in,
 * e-mail confirmation, name and profile, then the Player ID. AppRoot computes [step] from the
 * account state and never passes MEMBER.
 */
@Composable
fun BilliardHutchFrontDoor(
    step: FrontDoorStep,
    session: CloudAccountSession?,
    cloudRepository: BilliardHutchCloudRepository,
    onNewUserConfirmationRequested: () -> Unit,
    onAdmit: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = BhColors.bg) {
        // The loading step has its own content and returns early, without the wordmark or the
        // scrolling column.
        if (step == FrontDoorStep.LOADING) {
            ComposableSingletonsBilliardHutchWelcomeFlow.frontDoorLoadingContent()
            return@Surface
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            FrontDoorWordmark()
            // When stageFor returns null, no progress headline is drawn.
            FrontDoorOnboardingContract.stageFor(step)?.let { stage ->
                Text(FrontDoorOnboardingContract.progress(stage).headline, color = Brass, style = BhType.eyebrow)
            }
            // LOADING returned above and MEMBER is never passed, so both branches only keep the
            // when exhaustive.
            when (step) {
                FrontDoorStep.WELCOME -> WelcomeStep(cloudRepository)
                FrontDoorStep.VERIFY_EMAIL -> VerifyEmailStep(session, cloudRepository)
                FrontDoorStep.PLAYER_PROFILE -> PlayerProfileStep(session, cloudRepository, onNewUserConfirmationRequested)
                FrontDoorStep.PLAYER_ID -> PlayerIdStep(session, onAdmit)
                FrontDoorStep.LOADING, FrontDoorStep.MEMBER -> Unit
            }
        }
    }
}

@Composable
internal fun FrontDoorWordmark() {
    // Caps the wordmark at 52 dp tall and lets Fit scale it to the width without cropping.
    Image(
        painter = painterResource(R.drawable.billiardhutch_live_wordmark),
        contentDescription = "BilliardHutch Live",
        modifier = Modifier.fillMaxWidth().heightIn(max = 52.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
private fun WelcomeStep(repository: BilliardHutchCloudRepository) {
    // page is local to this step and starts at WELCOME each time the step enters composition.
    var page by remember { mutableStateOf(WelcomePage.WELCOME) }
    if (page == WelcomePage.WELCOME) {
        Text("POOL LIVES HERE", color = DoorAccent, style = BhType.eyebrow)
        Text("Welcome to BilliardHutch.", color = DoorText, style = BhType.hero.copy(fontSize = 35.sp, lineHeight = 39.sp))
        Text("Play. Stream. Compete. One free account for every table.", color = DoorSoft, style = BhType.body)
        DoorPrimaryButton("JOIN FREE", onClick = { page = WelcomePage.JOIN })
        OutlinedButton(
            onClick = { page = WelcomePage.SIGN_IN },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, BhColors.brand),
            content = ComposableSingletonsBilliardHutchWelcomeFlow.signInButtonLabel
        )
        // Ends the composable here, so the landing page draws none of the form below.
        return
    }
    val joining = page == WelcomePage.JOIN
    val focusManager = LocalFocusManager.current
    // Keyed on page, like the error, notice and password states, so a change of page starts them
    // empty and not busy.
    val busy = remember(page) { mutableStateOf(false) }
    val error = remember(page) { mutableStateOf("") }
    val notice = remember(page) { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember(page) { mutableStateOf("") }
    TextButton(onClick = { page = WelcomePage.WELCOME }, content = ComposableSingletonsBilliardHutchWelcomeFlow.backButtonLabel)
    Text(if (joining) "CREATE YOUR ACCOUNT" else "WELCOME BACK", color = DoorText, style = BhType.title)
    DoorField("Email", email, KeyboardType.Email)
    DoorField("Password", password, KeyboardType.Password, secret = true)
    if (joining) {
        // Recomputed on every keystroke: a met check shows a tick in the success color, an unmet
        // one a hollow circle.
        FrontDoorOnboardingContract.passwordChecks(password.value).forEach { check ->
            Text(
                (if (check.met) "✓ " else "○ ") + check.label,
                color = if (check.met) BhColors.success else DoorSoft,
                style = BhType.label
            )
        }
    }
    DoorMessages(error.value, notice.value)
    DoorPrimaryButton(
        text = when {
            // busy takes priority over the mode wording; a running sign-in reads PLEASE WAIT….
            busy.value -> "PLEASE WAIT…"
            joining -> "CREATE ACCOUNT"
            else -> "SIGN IN"
        },
        enabled = !busy.value,
        onClick = AccountScreenSubmitAction(focusManager, joining, repository, busy, error, notice, email, password)
    )
    if (joining) {
        // Joining shows the benefits list; signing in shows the reset link in its place.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = ComposableSingletonsBilliardHutchWelcomeFlow.joinBenefitsContent)
    } else {
        TextButton(
            onClick = {
                error.value = ""
                notice.value = ""
                repository.sendPasswordReset(email.value) { message ->
                    if (message != null) error.value = message else notice.value = "PASSWORD RESET EMAIL SENT"
                }
            },
            enabled = !busy.value
        ) {
            Text("FORGOT PASSWORD? SEND A RESET EMAIL", color = DoorAccent, style = BhType.label)
        }
    }
}

@Composable
private fun VerifyEmailStep(session: CloudAccountSession?, repository: BilliardHutchCloudRepository) {
    // These states are not keyed, so they persist while this step stays on screen.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    Text("Confirm your email", color = DoorText, style = BhType.title)
    Text(
        "We sent a link to ${session?.email.orEmpty()}. Open it, then come back and tap I CONFIRMED MY EMAIL.",
        color = DoorSoft,
        style = BhType.body
    )
    DoorMessages(error.value, notice.value)
    // busy blocks repeated taps until the refresh answers.
    DoorPrimaryButton("I CONFIRMED MY EMAIL", enabled = !busy.value, onClick = {
        busy.value = true
        error.value = ""
        notice.value = ""
        repository.refreshEmailVerification { verified, message ->
            busy.value = false
            // An error message wins over the not-confirmed text. A verified result with no message
            // writes nothing, leaving the move onward to the caller's next step.
            when {
                message != null -> error.value = message
                !verified -> error.value = "EMAIL NOT CONFIRMED YET • OPEN THE LINK IN THE EMAIL"
            }
        }
    })
    // Resend clears both messages first so only its own result shows; it does not set busy.
    TextButton(onClick = {
        error.value = ""
        notice.value = ""
        repository.sendEmailVerification { message ->
            if (message != null) error.value = message else notice.value = "CONFIRMATION EMAIL SENT AGAIN"
        }
    }) {
        Text("RESEND EMAIL", color = DoorAccent, style = BhType.label)
    }
    TextButton(onClick = VerifyEmailSignOutAction(repository)) {
        Text("SIGN OUT", color = DoorSoft, style = BhType.label)
    }
}

@Composable
private fun PlayerProfileStep(
    session: CloudAccountSession?,
    repository: BilliardHutchCloudRepository,
    onSaveStarted: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    // Keyed only on uid, unlike the panel's editor, so profile updates arriving while the user
    // types do not overwrite the fields. A different account re-seeds them.
    val names = remember(session?.uid) { PlayerProfileEditContract.splitName(session?.displayName) }
    val firstName = remember(session?.uid) { mutableStateOf(names.first) }
    val lastName = remember(session?.uid) { mutableStateOf(names.last) }
    val city = remember(session?.uid) { mutableStateOf(session?.city.orEmpty()) }
    val region = remember(session?.uid) { mutableStateOf(session?.regionCode.orEmpty()) }
    val country = remember(session?.uid) { mutableStateOf(session?.countryCode.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    Text("What should we call you?", color = DoorText, style = BhType.title)
    Text("Your first and last name appear on brackets, scorebugs and results.", color = DoorSoft, style = BhType.body)
    DoorField("First name", firstName)
    DoorField("Last name", lastName)
    DoorField("City", city)
    DoorField("State / region", region)
    DoorField("Country code (e.g. US)", country)
    // The preview is drawn only once namePreview returns non-empty text, and always in upper case.
    FrontDoorOnboardingContract.namePreview(firstName.value, lastName.value).takeIf { it.isNotEmpty() }?.let { preview ->
        Text(preview.uppercase(), color = Brass, style = BhType.title.copy(fontSize = 20.sp))
    }
    session?.let { Text(PlayerProfileEditContract.emailStatusLabel(it), color = DoorSoft, style = BhType.label) }
    // Only errors are shown on this step; DoorMessages gets an empty notice.
    DoorMessages(error.value, "")
    DoorPrimaryButton(
        text = if (busy.value) "SAVING…" else "SAVE & GET MY PLAYER ID",
        enabled = !busy.value,
        onClick = PlayerProfileSaveAction(focusManager, onSaveStarted, repository, busy, firstName, lastName, city, region, country, error)
    )
    TextButton(onClick = PlayerProfileSignOutAction(repository)) {
        Text("SIGN OUT", color = DoorSoft, style = BhType.label)
    }
}

@Composable
private fun PlayerIdStep(session: CloudAccountSession?, onAdmit: () -> Unit) {
    // A missing name or Player ID prints as empty text rather than null.
    Text("You're in, ${session?.displayName.orEmpty()}.", color = DoorText, style = BhType.title)
    Text("YOUR PERMANENT PLAYER ID", color = DoorSoft, style = BhType.label)
    Text(session?.playerId.orEmpty(), color = DoorAccent, style = BhType.score.copy(fontSize = 30.sp))
    // EARNED badges get a tick and the success color; any other state gets a hollow circle in
    // Brass.
    FrontDoorOnboardingContract.identityBadges(session).forEach { badge ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                (if (badge.state == FrontDoorOnboardingContract.BadgeState.EARNED) "✓ " else "○ ") + badge.title,
                color = if (badge.state == FrontDoorOnboardingContract.BadgeState.EARNED) BhColors.success else Brass,
                style = BhType.label
            )
            Text(badge.detail, color = DoorSoft, style = BhType.caption)
        }
    }
    // From this step the front door is left only through onAdmit; nothing here changes the step.
    DoorPrimaryButton("ENTER BILLIARDHUTCH", onClick = onAdmit)
}

@Composable
private fun DoorField(
    label: String,
    state: MutableState<String>,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false
) {
    // secret masks the text, and keyboardType only chooses which soft keyboard is offered.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun DoorMessages(error: String, notice: String) {
    // Both lines may show at once; a blank string hides its line.
    if (error.isNotBlank()) Text(error, color = BhColors.live, style = BhType.label.copy(fontSize = 14.sp))
    if (notice.isNotBlank()) Text(notice, color = BhColors.success, style = BhType.label.copy(fontSize = 14.sp))
}

@Composable
private fun DoorPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Orange full-width primary button, at least 56 dp tall, shared by every front-door step.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DoorAccent, contentColor = BhColors.onBrand)
    ) {
        Text(text, style = BhType.button)
    }
}

/**
 * Creates the account (joining) or signs in with the form's e-mail and password; the account
 * listener then moves the front door on, so only errors stay on this page.
 */
internal fun accountScreenSubmit(
    focusManager: FocusManager,
    joining: Boolean,
    repository: BilliardHutchCloudRepository,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String>,
    noticeDelegate: MutableState<String>,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
) {
    // A second tap while a request runs returns here, before focus or messages are touched.
    if (busyDelegate.value) return
    focusManager.clearFocus()
    // busy is set and old messages are cleared before the call, so the page shows only this
    // attempt's outcome.
    busyDelegate.value = true
    errorDelegate.value = ""
    noticeDelegate.value = ""
    // null from the repository means success, and the notice depends on the mode: joining shows
    // ACCOUNT CREATED • CHECK YOUR EMAIL. Any message becomes the error, and busy is released
    // either way.
    val onComplete: (String?) -> Unit = { message ->
        busyDelegate.value = false
        if (message != null) errorDelegate.value = message
        else noticeDelegate.value = if (joining) "ACCOUNT CREATED • CHECK YOUR EMAIL" else "SIGNED IN"
    }
    // joining selects createAccount, otherwise signIn, both with the same fields and the same
    // completion.
    if (joining) {
        repository.createAccount(emailDelegate.value, passwordDelegate.value, onComplete)
    } else {
        repository.signIn(emailDelegate.value, passwordDelegate.value, onComplete)
    }
}

/**
 * Checks the name form and saves the profile, which issues the permanent Player ID. onSaveStarted
 * runs before the save, so the Player-ID step is already requested when the completed profile
 * arrives.
 */
internal fun playerProfileScreenSave(
    focusManager: FocusManager,
    onSaveStarted: () -> Unit,
    repository: BilliardHutchCloudRepository,
    busyDelegate: MutableState<Boolean>,
    firstNameDelegate: MutableState<String>,
    lastNameDelegate: MutableState<String>,
    cityDelegate: MutableState<String>,
    regionDelegate: MutableState<String>,
    countryDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
) {
    // Ignored while a save is in progress.
    if (busyDelegate.value) return
    focusManager.clearFocus()
    // Validation runs before busy is set, so an invalid form only shows result.message and never
    // reaches the repository.
    when (
        val result = PlayerProfileEditContract.buildInput(
            firstNameDelegate.value,
            lastNameDelegate.value,
            cityDelegate.value,
            regionDelegate.value,
            countryDelegate.value
        )
    ) {
        is PlayerProfileEditContract.Result.Invalid -> errorDelegate.value = result.message
        is PlayerProfileEditContract.Result.Valid -> {
            busyDelegate.value = true
            errorDelegate.value = ""
            onSaveStarted()
            repository.saveMyPlayerProfile(result.input) { message ->
                busyDelegate.value = false
                // Success writes nothing here; busy is released in both cases.
                if (message != null) errorDelegate.value = message
            }
        }
    }
}
