/*
 * Hosts the app's top-level navigation: it gates every screen behind an account admission step and
 * then shows one destination chosen from a back-stack-like trail of destination names. The account
 * stream feeds a front-door routing step; until that step is MEMBER, only the front door is drawn.
 * Once admitted, the last trail entry picks a section, and openDestination and goBack compute each
 * new trail. A few state holders carry context between sections: a validated smart-table launch
 * input, a live-match link handed to the quick stream, and a preferred vision identity.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

@Composable
fun BilliardHutchAppRoot(
    microphonePermissionGranted: Boolean,
    cameraPermissionGranted: Boolean,
    onRequestMicrophonePermission: () -> Unit,
    onRequestCameraPermission: () -> Unit,
    initialSmartTableInput: String? = null
) {
    // Keeps the launch input only when BilliardHutchSmartTableContract.parseLaunchUri accepts it,
    // so an unparsable input behaves exactly like no input.
    val validatedInitialSmartTableInput = remember(initialSmartTableInput) {
        initialSmartTableInput?.takeIf { BilliardHutchSmartTableContract.parseLaunchUri(it) != null }
    }
    // Keyed on the validated input, so a new valid launch input re-arms the pending value even
    // after an earlier one was consumed and cleared.
    var pendingSmartTableInput by remember(validatedInitialSmartTableInput) { mutableStateOf(validatedInitialSmartTableInput) }
    // With a valid launch input the trail starts as HOME then SMART_TABLE, so the app opens on the
    // smart table and one back step lands on HOME. Otherwise it starts at HOME alone.
    var navigationTrail by rememberSaveable(validatedInitialSmartTableInput) {
        mutableStateOf(if (validatedInitialSmartTableInput != null) listOf("HOME","SMART_TABLE") else listOf("HOME"))
    }
    var linkedLiveMatch by remember { mutableStateOf<BilliardHutchLiveMatchLink?>(null) }
    var preferredVisionIdentity by remember { mutableStateOf<BilliardHutchMatchIdentity?>(null) }
    // valueOf needs each trail entry to match an enum name exactly. Every write in this function
    // builds the trail from destination names or the literal "HOME". An empty trail falls back to
    // HOME.
    val destination = BilliardHutchDestination.valueOf(navigationTrail.lastOrNull() ?: "HOME")
    // The front door: nothing in the hub is reachable until the account is
    // admitted as a member.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // Subscribes while this composable is on screen and calls the returned stop function on
    // dispose, so the listener never outlives the UI that writes accountState.
    androidx.compose.runtime.DisposableEffect(accountRepository) {
        val stop = accountRepository.observeAccount { accountState = it }
        onDispose { stop() }
    }
    // Both uids survive recreation, so a rotation does not send an admitted member back through
    // the front door.
    var admittedUid by rememberSaveable { mutableStateOf<String?>(null) }
    var identityConfirmationUid by rememberSaveable { mutableStateOf<String?>(null) }
    val accountSession = (accountState as? CloudAccountState.SignedIn)?.session
    // The step also depends on whether a stream is running, and on a uid marked for new-user
    // identity confirmation.
    val frontDoorStep = BilliardHutchFrontDoorRouting.step(
        state = accountState,
        admittedUid = admittedUid,
        streamingActive = BilliardHutchStreamingSessionManager.isStreaming,
        identityConfirmationUid = identityConfirmationUid
    )
    // Drive the admission memory from the account state, not the tap alone.
    androidx.compose.runtime.LaunchedEffect(frontDoorStep, accountSession?.uid) {
        // Records admission from the account state, so the remembered uid follows the signed-in
        // session rather than only the tap that admitted it.
        if (frontDoorStep == FrontDoorStep.MEMBER && accountSession != null) {
            admittedUid = accountSession.uid
        } else if (frontDoorStep == FrontDoorStep.WELCOME) {
            identityConfirmationUid = null
            if (admittedUid != null) {
                admittedUid = null
                linkedLiveMatch = null
                navigationTrail = listOf("HOME")
            }
        }
    }
    // Early return: no destination below is composed until the step is MEMBER.
    if (frontDoorStep != FrontDoorStep.MEMBER) {
        BilliardHutchFrontDoor(
            step = frontDoorStep,
            session = accountSession,
            cloudRepository = accountRepository,
            onNewUserConfirmationRequested = { accountSession?.uid?.let { identityConfirmationUid = it } },
            onAdmit = { accountSession?.uid?.let { identityConfirmationUid = null; admittedUid = it } }
        )
        return
    }
    when (destination) {
        BilliardHutchDestination.HOME -> BilliardHutchHubScreen {
            // Going live from the hub starts an unlinked stream, so any link left from an earlier
            // match is cleared before navigating.
            if (it == BilliardHutchHomeEntry.GO_LIVE) linkedLiveMatch = null
            navigationTrail = openDestination(navigationTrail, it.destination)
        }
        // Leaving the quick stream drops the match link, so a later visit does not reuse it.
        BilliardHutchDestination.QUICK_STREAM -> BilliardHutchSectionFrame("QUICK STREAM", onBack = { linkedLiveMatch = null; navigationTrail = goBack(navigationTrail) }) {
            ProfessionalDirectStreamScreen(
                microphonePermissionGranted = microphonePermissionGranted,
                cameraPermissionGranted = cameraPermissionGranted,
                onRequestMicrophonePermission = onRequestMicrophonePermission,
                onRequestCameraPermission = onRequestCameraPermission,
                onOpenAdvancedStudio = { navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.ADVANCED_STUDIO) },
                initialMatchLink = linkedLiveMatch
            )
        }
        BilliardHutchDestination.WATCH_LIVE -> BilliardHutchSectionFrame("BILLIARDHUTCH LIVE TV", onBack = { navigationTrail = goBack(navigationTrail) }) {
            BilliardHutchLiveNowScreen()
        }
        BilliardHutchDestination.CREATOR_NETWORK -> BilliardHutchSectionFrame("CREATOR NETWORK", onBack = { navigationTrail = goBack(navigationTrail) }) {
            CreatorNetworkScreen { navigationTrail = goBack(navigationTrail) }
        }
        BilliardHutchDestination.MY_MATCH -> BilliardHutchSectionFrame("MY MATCH", onBack = { navigationTrail = goBack(navigationTrail) }) {
            // Each onGoLive handler in this function stores the chosen match before opening
            // QUICK_STREAM, which reads it through initialMatchLink.
            CloudMyMatchScreen(onBack = { navigationTrail = goBack(navigationTrail) }, onGoLive = {
                linkedLiveMatch = it
                navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.QUICK_STREAM)
            })
        }
        // Both back paths clear the pending input so a later visit to the smart table does not
        // re-apply a consumed launch input.
        BilliardHutchDestination.SMART_TABLE -> BilliardHutchSectionFrame("SMART TABLE", onBack = { pendingSmartTableInput = null; navigationTrail = goBack(navigationTrail) }) {
            BilliardHutchSmartTableScreen(
                initialInput = pendingSmartTableInput,
                onBack = { pendingSmartTableInput = null; navigationTrail = goBack(navigationTrail) },
                onOpenVision = {
                    pendingSmartTableInput = null
                    preferredVisionIdentity = it
                    navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.HUTCH_VISION)
                },
                onGoLive = {
                    pendingSmartTableInput = null
                    linkedLiveMatch = it
                    navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.QUICK_STREAM)
                }
            )
        }
        // The preferred identity lasts only while vision is open, so both back paths clear it.
        BilliardHutchDestination.HUTCH_VISION -> BilliardHutchSectionFrame("HUTCH VISION", onBack = { preferredVisionIdentity = null; navigationTrail = goBack(navigationTrail) }) {
            HutchVisionPlayerScreen(
                cameraPermissionGranted = cameraPermissionGranted,
                onRequestCameraPermission = onRequestCameraPermission,
                onBack = { preferredVisionIdentity = null; navigationTrail = goBack(navigationTrail) },
                onGoLive = {
                    linkedLiveMatch = it
                    navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.QUICK_STREAM)
                },
                preferredMatchIdentity = preferredVisionIdentity
            )
        }
        BilliardHutchDestination.HUTCHBALL -> BilliardHutchSectionFrame("HUTCHBALL PRACTICE", onBack = { navigationTrail = goBack(navigationTrail) }) { HutchballPracticeScreen { navigationTrail = goBack(navigationTrail) } }
        BilliardHutchDestination.PLAYER_TEAM_CENTER -> BilliardHutchSectionFrame("PLAYER & TEAM CENTER", onBack = { navigationTrail = goBack(navigationTrail) }) {
            // This section wraps its content in its own full-size, dark, scrollable and padded
            // column, unlike the other sections.
            Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF050907)) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    GlobalPlayerTeamCenterContent(onBack = { navigationTrail = goBack(navigationTrail) })
                }
            }
        }
        BilliardHutchDestination.LEAGUE -> BilliardHutchSectionFrame("REAL 8-BALL LEAGUE", onBack = { navigationTrail = goBack(navigationTrail) }) { CloudLeaguePortalScreen() }
        BilliardHutchDestination.TOURNAMENTS -> BilliardHutchSectionFrame("TOURNAMENTS", onBack = { navigationTrail = goBack(navigationTrail) }) {
            TournamentPortalScreen(
                onBackHome = { navigationTrail = goBack(navigationTrail) },
                onGoLive = {
                    linkedLiveMatch = it
                    navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.QUICK_STREAM)
                }
            )
        }
        // The pro tour's single callback opens TOURNAMENTS on top of the current trail rather than
        // going back.
        BilliardHutchDestination.PRO_TOUR -> BilliardHutchSectionFrame("BILLIARDHUTCH PRO TOUR", onBack = { navigationTrail = goBack(navigationTrail) }) { BilliardHutchProTourScreen { navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.TOURNAMENTS) } }
        BilliardHutchDestination.JUNIORS -> BilliardHutchSectionFrame("BILLIARDHUTCH JUNIORS", onBack = { navigationTrail = goBack(navigationTrail) }) { BilliardHutchJuniorsScreen() }
        BilliardHutchDestination.RULEBOOK -> BilliardHutchSectionFrame("REAL 8-BALL RULEBOOK", onBack = { navigationTrail = goBack(navigationTrail) }) { RealEightBallRulebookCommandScreen() }
        // The privacy screen's callback opens ANALYTICS on top of the current trail, so back from
        // analytics returns to the privacy screen.
        BilliardHutchDestination.ACCOUNT_PRIVACY -> BilliardHutchSectionFrame("ACCOUNT & PRIVACY", onBack = { navigationTrail = goBack(navigationTrail) }) { BilliardHutchAccountPrivacyScreen { navigationTrail = openDestination(navigationTrail, BilliardHutchDestination.ANALYTICS) } }
        BilliardHutchDestination.ANALYTICS -> BilliardHutchSectionFrame("HUTCH LAB ANALYTICS", onBack = { navigationTrail = goBack(navigationTrail) }) { HutchLabAnalyticsCenterScreen { navigationTrail = goBack(navigationTrail) } }
        BilliardHutchDestination.ADVANCED_STUDIO -> BilliardHutchSectionFrame("ADVANCED STREAM STUDIO", onBack = { navigationTrail = goBack(navigationTrail) }) {
            HomeScreen(microphonePermissionGranted, cameraPermissionGranted, onRequestMicrophonePermission, onRequestCameraPermission)
        }
    }
}

/**
 * Opening HOME resets the trail, and re-opening the current top leaves it unchanged, so a double
 * tap adds no duplicate. Example: [HOME, MY_MATCH] opening QUICK_STREAM gives [HOME, MY_MATCH,
 * QUICK_STREAM], and opening QUICK_STREAM again keeps that list.
 */
private fun openDestination(trail: List<String>, next: BilliardHutchDestination): List<String> = when {
    next == BilliardHutchDestination.HOME -> listOf("HOME")
    trail.lastOrNull() == next.name -> trail
    else -> trail + next.name
}

/**
 * Pops one entry, but never below a single HOME. Example: [HOME, SMART_TABLE] becomes [HOME], and
 * [HOME] or an empty trail also becomes [HOME].
 */
private fun goBack(trail: List<String>): List<String> = if (trail.size > 1) trail.dropLast(1) else listOf("HOME")

/** The same step on a trail held in state, for the GoBackAction callbacks. */
internal fun goBack(navigationTrail: MutableState<List<String>>) { navigationTrail.value = goBack(navigationTrail.value) }

/**
 * Lays out a section: the content takes all height left by the weighted box, and a full-width back
 * bar sits below it. navigationBarsPadding lifts the bar above the system navigation bar. The
 * bar's text shows the section title after a back arrow.
 */
@Composable
private fun BilliardHutchSectionFrame(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives the content the remaining space after the bar is measured, so long
        // content cannot push the back bar off screen.
        Box(modifier = Modifier.weight(1f)) { content() }
        Surface(modifier = Modifier.fillMaxWidth().navigationBarsPadding(), color = Color(0xFF0D1115)) {
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
                Text("← BACK  •  $title", color = Color(0xFF69DDA0), fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
