/*
 * Gates the Hutch Vision camera session behind account, profile and match checks, then builds the
 * live match view. The account listener runs first, and the match listener starts only once that
 * reports a signed-in session. From the loaded matches the screen picks either the exact requested
 * match or the next assigned one. While any check fails or is still loading, a full-screen
 * centered message explains why. Otherwise a column stacks an optional action banner, the evidence
 * panel, a camera-guide status card and the match screen. The account state, match state and
 * banner text all live in remembered state that the observers and the director-request callback
 * write back into.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HutchVisionPlayerScreen(
    cameraPermissionGranted: Boolean,
    onRequestCameraPermission: () -> Unit,
    onBack: () -> Unit,
    onGoLive: (BilliardHutchLiveMatchLink?) -> Unit,
    preferredMatchIdentity: BilliardHutchMatchIdentity? = null
) {
    // System back presses are routed to the caller's onBack instead of the default back behaviour.
    BackHandler(onBack = onBack)
    // Both repositories are remembered so that the effects keyed on them are not torn down and
    // restarted on every recomposition.
    val accountRepository = remember { BilliardHutchCloudRepository() }
    val matchRepository = remember { CloudMyMatchRepository() }
    // Starts as Loading, so the first frames show the loading message until the account observer
    // reports a state.
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    var matchState by remember { mutableStateOf(CloudMyMatchState(loading = false)) }
    var actionMessage by remember { mutableStateOf<String?>(null) }
    // observeAccount returns a stop function, and handing it to onDispose removes the listener
    // when the screen leaves composition.
    DisposableEffect(accountRepository) { val stop = accountRepository.observeAccount { accountState = it }; onDispose(stop) }
    val session = (accountState as? CloudAccountState.SignedIn)?.session
    // Keyed on uid and playerId, so signing in as a different player restarts the match
    // observation; changes to other session fields do not restart it.
    DisposableEffect(matchRepository, session?.uid, session?.playerId) {
        if (session == null) {
            // Clearing the state on sign-out keeps the previous player's matches from lingering on
            // screen.
            matchState = CloudMyMatchState(loading = false)
            onDispose { }
        } else {
            val stop = matchRepository.observeMyMatches(session) { matchState = it }
            onDispose(stop)
        }
    }
    // The lookup only runs when a specific identity was requested; it yields null when that
    // identity is absent from the loaded matches.
    val preferredAssignment = preferredMatchIdentity?.let { requested ->
        BilliardHutchSmartTableContract.findAssignment(matchState.matches, requested)
    }
    // A requested identity never falls back to nextMatch. For example, if the requested match is
    // missing from matchState.matches, both values stay null and the "not available" branch is
    // shown instead of a substitute.
    val selectedAssignment = if (preferredMatchIdentity != null) preferredAssignment else matchState.nextMatch
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF030705)) {
        // Binding accountState to a local lets the SignedIn branch smart-cast and read its
        // session.
        when (val state = accountState) {
            CloudAccountState.Loading -> VisionCenteredMessage(
                title = "HUTCH VISION™",
                message = "Loading your BilliardHutch player identity and match…",
                loading = true
            )
            CloudAccountState.SignedOut -> VisionCenteredMessage(
                title = "SIGN IN FOR HUTCH VISION",
                message = "Hutch Vision links evidence to your permanent BilliardHutch player and real league or tournament match. Sign in from Player & Team Center first."
            )
            is CloudAccountState.SignedIn -> {
                val verifiedSession = state.session
                // Branches are checked in order. An incomplete profile wins over everything, and a
                // match error is only shown once loading has finished. A missing requested match
                // is reported before the generic no-match message.
                when {
                    !verifiedSession.profileComplete -> VisionCenteredMessage(
                        title = "FINISH YOUR PLAYER PROFILE",
                        message = "Create your permanent BilliardHutch player ID before starting a verified Vision session."
                    )
                    matchState.loading -> VisionCenteredMessage(
                        title = "HUTCH VISION™",
                        message = if (preferredMatchIdentity == null) {
                            "Finding your next assigned match…"
                        } else {
                            "Loading the exact Smart Table match…"
                        },
                        loading = true
                    )
                    // orEmpty keeps the text non-null for Text even though the condition already
                    // excluded null.
                    matchState.errorMessage != null -> VisionCenteredMessage(
                        title = "VISION MATCH COULD NOT LOAD",
                        message = matchState.errorMessage.orEmpty(),
                        accent = Color(0xFFE36A5D)
                    )
                    preferredMatchIdentity != null && preferredAssignment == null -> VisionCenteredMessage(
                        title = "SMART TABLE MATCH NOT AVAILABLE",
                        message = "BilliardHutch will not substitute a different match. Return to Smart Table or My Match and confirm the director assignment.",
                        accent = Color(0xFFFFC857)
                    )
                    selectedAssignment == null -> VisionCenteredMessage(
                        title = "NO MATCH READY FOR VISION",
                        message = "When a league or tournament match is assigned to you, Hutch Vision can load that exact match identity, table, players and format automatically."
                    )
                    else -> {
                        // Reaching this branch means selectedAssignment is non-null, so it can be
                        // passed directly below.
                        Column(modifier = Modifier.fillMaxSize()) {
                            // The banner appears only after the director-request callback has set
                            // actionMessage, and it stays until a later request replaces it.
                            actionMessage?.let { message ->
                                Surface(color = Color(0xFF0D1711)) {
                                    Text(
                                        text = message,
                                        modifier = Modifier.padding(10.dp),
                                        color = Color(0xFF49E58B),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                            HutchVisionLiveEvidencePanel(
                                assignment = selectedAssignment,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
                            )
                            // The provider hands back the camera profile state for this
                            // assignment. Its flags are checked in order: loading, then saving,
                            // then error, then a loaded profile. With none of them set, no guide
                            // card is drawn.
                            HutchVisionSmartTableCameraProfileProvider(assignment = selectedAssignment) { profileState ->
                                when {
                                    profileState.loading -> VisionCameraGuideStatusCard(
                                        title = "SMART TABLE CAMERA GUIDE • CHECKING",
                                        message = "Looking for the saved framing guide for ${selectedAssignment.tableName.ifBlank { "this table" }}.",
                                        accent = Color(0xFF61B8FF)
                                    )
                                    profileState.saving -> VisionCameraGuideStatusCard(
                                        title = "SMART TABLE CAMERA GUIDE • SAVING",
                                        message = "The first director calibration is being saved as reusable framing guidance. This does not replace the fresh calibration for this match.",
                                        accent = Color(0xFF49E58B)
                                    )
                                    profileState.errorMessage != null -> VisionCameraGuideStatusCard(
                                        title = "CAMERA GUIDE UNAVAILABLE",
                                        message = "Fresh table calibration still works normally. The saved guide could not be loaded: ${profileState.errorMessage}",
                                        accent = Color(0xFFFFC857)
                                    )
                                    profileState.profile != null -> VisionCameraGuideStatusCard(
                                        title = "SMART TABLE CAMERA GUIDE • LOADED",
                                        message = "Revision ${profileState.profile.revision} will appear as a blue ghost outline. A fresh match calibration is still required.",
                                        accent = Color(0xFF61B8FF)
                                    )
                                }
                                // weight(1f) gives the match screen whatever column height remains
                                // after the banner and cards.
                                HutchVisionSmartMatchScreen(
                                    assignment = selectedAssignment,
                                    cameraPermissionGranted = cameraPermissionGranted,
                                    onRequestCameraPermission = onRequestCameraPermission,
                                    onGoLive = onGoLive,
                                    onRequestDirector = { assignment ->
                                        matchRepository.submitPlayerUpdate(verifiedSession, assignment, "DIRECTOR_REQUESTED", "Player requested a director from Hutch Vision for ${assignment.matchId}") { error ->
                                            actionMessage = error ?: "DIRECTOR REQUEST SENT FROM HUTCH VISION"
                                        }
                                    },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a full-width status card whose border and title share the accent colour, so each guide
 * state is distinguished by colour as well as text.
 */
@Composable
private fun VisionCameraGuideStatusCard(title: String, message: String, accent: Color) {
    // A dark container behind a one-pixel-density accent border keeps the card readable over the
    // screen's near-black surface.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0D1711)),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // Message text uses a fixed light colour regardless of accent, so only the title and
            // border change between guide states.
            Text(message, color = Color(0xFFF5F8F6), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
        }
    }
}

/**
 * Fills the available space with a centered title and message. The title takes the accent colour,
 * which defaults to blue, and an optional spinner can be shown.
 */
@Composable
private fun VisionCenteredMessage(
    title: String,
    message: String,
    accent: Color = Color(0xFF61B8FF),
    loading: Boolean = false
) {
    // The 24 dp padding keeps long messages off the screen edges while the column centres them
    // vertically and horizontally.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = accent,
            fontSize = 29.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        // The spinner sits between the title and the message and appears only while loading is
        // true.
        if (loading) CircularProgressIndicator(modifier = Modifier.padding(18.dp), color = Color(0xFF49E58B))
        // The message is centered with a fixed 27 sp line height, so multi-line explanations stay
        // evenly spaced.
        Text(
            text = message,
            color = Color(0xFFF5F8F6),
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 27.sp
        )
    }
}
