/*
 * Tests the onboarding front door: create account, confirm email, enter a name, receive a Player
 * ID, then be admitted. FrontDoorAsAppRoot rebuilds the app's wiring. It observes the account,
 * derives a FrontDoorStep from BilliardHutchFrontDoorRouting on every recomposition, and keeps two
 * remembered uids that the routing reads back. UI tests drive that wiring, while plain tests call
 * the routing and name contracts directly. Once routing reaches MEMBER, the placeholder text "HOME
 * HUB" stands in for the real home screen.
 */
package com.talnetor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The front door wired as AppRoot wires it: account listener, routing step, admission memory. */
@Composable
private fun FrontDoorAsAppRoot() {
    // Remembered so that recomposition keeps one repository and one account subscription.
    val repository = remember { BilliardHutchCloudRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // Keyed on the repository, so the subscription starts once. Its stop function is called when
    // the composable leaves.
    DisposableEffect(repository) {
        val stop = repository.observeAccount { accountState = it }
        onDispose { stop() }
    }
    // The uid admitted to MEMBER. Routing keeps returning MEMBER for this uid through later
    // Loading or unverified states.
    var admittedUid by remember { mutableStateOf<String?>(null) }
    // Set when the new-user confirmation is requested. A matching uid makes routing return
    // PLAYER_ID.
    var identityConfirmationUid by remember { mutableStateOf<String?>(null) }
    val session = (accountState as? CloudAccountState.SignedIn)?.session
    val step = BilliardHutchFrontDoorRouting.step(
        state = accountState,
        admittedUid = admittedUid,
        streamingActive = false,
        identityConfirmationUid = identityConfirmationUid
    )
    // Reaching MEMBER records the uid as admitted. Reaching WELCOME clears both remembered uids,
    // so the next account starts onboarding from scratch.
    LaunchedEffect(step, session?.uid) {
        if (step == FrontDoorStep.MEMBER && session != null) admittedUid = session.uid
        else if (step == FrontDoorStep.WELCOME) { identityConfirmationUid = null; admittedUid = null }
    }
    if (step == FrontDoorStep.MEMBER) {
        Text("HOME HUB")
        return
    }
    BilliardHutchFrontDoor(
        step = step,
        session = session,
        cloudRepository = repository,
        onNewUserConfirmationRequested = { session?.uid?.let { identityConfirmationUid = it } },
        onAdmit = { session?.uid?.let { identityConfirmationUid = null; admittedUid = it } }
    )
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FrontDoorTest {
    @Before fun setUp() = resetCloud()

    private fun ComposeUiTest.type(label: String, text: String) {
        onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    }

    private fun ComposeUiTest.tap(text: String, substring: Boolean = false) {
        // substring lets a tap target labels that carry extra text, such as the "I'M ALREADY HERE"
        // and "FORGOT PASSWORD" buttons.
        onNodeWithText(text, substring = substring).performScrollTo().performClick()
        settle()
    }

    /** A signed-in member with a confirmed e-mail, made through the app's repository. */
    private fun confirmedMember(email: String): BilliardHutchCloudRepository {
        val repository = BilliardHutchCloudRepository()
        repository.createAccount(email, "cue4break") {}
        // The verification link is followed before the sign-out and sign-in. The member therefore
        // starts the front door already past email confirmation, at the name step.
        FirebaseAuth.followVerificationLink(email)
        repository.signOut()
        repository.signIn(email, "cue4break") {}
        return repository
    }

    @Test
    fun newAccountIsCheckedThenCreated() = runComposeUiTest {
        setAppContent { FrontDoorAsAppRoot() }
        settle()
        tap("JOIN FREE")
        tap("CREATE ACCOUNT")
        // With the email field empty, the email rule is reported before anything about the
        // password.
        onNodeWithText("EMAIL IS REQUIRED").assertExists()
        type("Email", "ana@hall")
        tap("CREATE ACCOUNT")
        onNodeWithText("ENTER A VALID EMAIL").assertExists()
        type("Email", "ana@hall.example")
        type("Password", "cue4")
        // The checklist updates as the password is typed: "cue4" already has a number but is only
        // 4 characters.
        onNodeWithText("✓ A NUMBER").assertExists()
        onNodeWithText("○ AT LEAST 8 CHARACTERS").assertExists()
        tap("CREATE ACCOUNT")
        onNodeWithText("PASSWORD MUST BE AT LEAST 8 CHARACTERS").assertExists()
        type("Password", "cue4break")
        tap("CREATE ACCOUNT")
        onNodeWithText("STEP 2 OF 4 • CONFIRM EMAIL").assertExists()
        // Reaching step 2 is not enough on its own, so the test also checks that FirebaseAuth
        // holds the new signed-in user.
        assertEquals("ana@hall.example", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun returningMemberSignsInAndCanResetPassword() = runComposeUiTest {
        // The account is created and then signed out, so the screen opens at the welcome step.
        BilliardHutchCloudRepository().run { createAccount("bo@hall.example", "cue4break") {}; signOut() }
        setAppContent { FrontDoorAsAppRoot() }
        settle()
        tap("I'M ALREADY HERE", substring = true)
        type("Email", "bo@hall.example")
        type("Password", "wrong4pass")
        tap("SIGN IN")
        // A wrong password produces a message that does not say which of the two fields was wrong.
        onNodeWithText("EMAIL OR PASSWORD WAS NOT ACCEPTED").assertExists()
        // The reset request uses the email already in the form, and FirebaseAuth records exactly
        // that address.
        tap("FORGOT PASSWORD", substring = true)
        onNodeWithText("PASSWORD RESET EMAIL SENT").assertExists()
        assertEquals(listOf("bo@hall.example"), FirebaseAuth.passwordResetRequests())
        // Only the password is retyped, because the email field keeps its earlier value.
        type("Password", "cue4break")
        tap("SIGN IN")
        // This account never followed a verification link, so signing in lands on the
        // confirm-email step.
        onNodeWithText("STEP 2 OF 4 • CONFIRM EMAIL").assertExists()
        tap("SIGN OUT")
        // Signing out routes to WELCOME, and the LaunchedEffect clears any stored admission.
        onNodeWithText("JOIN FREE").assertExists()
    }

    @Test
    fun emailIsConfirmedAfterTheLinkIsFollowed() = runComposeUiTest {
        // The account is left signed in and unverified, so the screen opens at the confirm-email
        // step.
        BilliardHutchCloudRepository().createAccount("cy@hall.example", "cue4break") {}
        setAppContent { FrontDoorAsAppRoot() }
        settle()
        tap("I CONFIRMED MY EMAIL")
        onNodeWithText("EMAIL NOT CONFIRMED YET", substring = true).assertExists()
        tap("RESEND EMAIL")
        onNodeWithText("CONFIRMATION EMAIL SENT AGAIN").assertExists()
        FirebaseAuth.followVerificationLink("cy@hall.example")
        tap("I CONFIRMED MY EMAIL")
        onNodeWithText("STEP 3 OF 4 • YOUR NAME").assertExists()
    }

    @Test
    fun profileIssuesThePlayerIdThenAdmits() = runComposeUiTest {
        confirmedMember("di@hall.example")
        setAppContent { FrontDoorAsAppRoot() }
        settle()
        type("First name", "Dina")
        tap("SAVE & GET MY PLAYER ID")
        // Only the first name is filled, so the last name is the first missing field.
        onNodeWithText("LAST NAME IS REQUIRED").assertExists()
        type("Last name", "Cruz")
        type("City", "Austin")
        type("State / region", "tx")
        type("Country code (e.g. US)", "us")
        // The preview combines both names and shows them uppercased before anything is saved.
        onNodeWithText("DINA CRUZ").assertExists()
        tap("SAVE & GET MY PLAYER ID")
        onNodeWithText("STEP 4 OF 4 • YOUR PLAYER ID").assertExists()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The Player ID shown must equal stablePlayerId for this uid and the normalized country
        // "US".
        onNodeWithText(BilliardHutchCloudContract.stablePlayerId(uid, "US")).assertExists()
        onNodeWithText("✓ PLAYER ID ISSUED").assertExists()
        tap("ENTER BILLIARDHUTCH")
        onNodeWithText("HOME HUB").assertExists()
    }

    @Test
    fun returningCompleteMemberGoesStraightHome() = runComposeUiTest {
        // The profile is saved before the screen exists. No confirmation is ever requested, so
        // routing goes straight to MEMBER without showing the Player ID step.
        confirmedMember("ed@hall.example")
            .saveMyPlayerProfile(CloudPlayerProfileInput("Ed Stone", "Dallas", "TX", "US")) {}
        setAppContent { FrontDoorAsAppRoot() }
        settle()
        onNodeWithText("HOME HUB").assertExists()
    }

    @Test
    fun routingStepsFollowTheAccount() {
        // Playing with the name controls both playerId and profileComplete, so a null name yields
        // an incomplete profile with no Player ID.
        fun session(verified: Boolean = true, loaded: Boolean = true, name: String? = "Ed Stone") = CloudAccountSession(
            uid = "u1", email = "e@x.example", playerId = name?.let { "BHL-US-U1" }, displayName = name,
            city = null, regionCode = null, countryCode = null, profileComplete = name != null,
            emailVerified = verified, profileLoaded = loaded
        )
        fun step(state: CloudAccountState, admitted: String? = null, streaming: Boolean = false, confirm: String? = null) =
            BilliardHutchFrontDoorRouting.step(state = state, admittedUid = admitted, streamingActive = streaming, identityConfirmationUid = confirm)
        assertEquals(FrontDoorStep.LOADING, step(CloudAccountState.Loading))
        // A stored admission keeps the member in MEMBER even while the account is still loading.
        assertEquals(FrontDoorStep.MEMBER, step(CloudAccountState.Loading, admitted = "u1"))
        assertEquals(FrontDoorStep.WELCOME, step(CloudAccountState.SignedOut, admitted = "u1"))
        // Signing out returns to WELCOME unless streaming is active, in which case the admitted
        // member stays in MEMBER.
        assertEquals(FrontDoorStep.MEMBER, step(CloudAccountState.SignedOut, admitted = "u1", streaming = true))
        assertEquals(FrontDoorStep.VERIFY_EMAIL, step(CloudAccountState.SignedIn(session(verified = false))))
        // A verified account whose profile has not loaded yet is still LOADING, not
        // PLAYER_PROFILE.
        assertEquals(FrontDoorStep.LOADING, step(CloudAccountState.SignedIn(session(loaded = false))))
        assertEquals(FrontDoorStep.PLAYER_PROFILE, step(CloudAccountState.SignedIn(session(name = null))))
        // "Ed" marks the profile complete, yet routing still asks for the profile. The name must
        // have a first and a last part.
        assertEquals(FrontDoorStep.PLAYER_PROFILE, step(CloudAccountState.SignedIn(session(name = "Ed"))))
        assertEquals(FrontDoorStep.PLAYER_ID, step(CloudAccountState.SignedIn(session()), confirm = "u1"))
        // An earlier admission outranks the unverified email check.
        assertEquals(FrontDoorStep.MEMBER, step(CloudAccountState.SignedIn(session(verified = false)), admitted = "u1"))
    }

    @Test
    fun nameRulesCollapseSpacesAndNeedBothNames() {
        // The first word becomes the first name. The rest becomes the last name with runs of
        // spaces collapsed to one.
        assertEquals(PlayerProfileEditContract.NameParts("Ann", "Marie Lee"), PlayerProfileEditContract.splitName("  Ann  Marie Lee "))
        assertEquals(
            PlayerProfileEditContract.Result.Invalid("FIRST NAME IS REQUIRED"),
            PlayerProfileEditContract.buildInput(" ", "Lee", "Austin", "", "US")
        )
        assertEquals(
            PlayerProfileEditContract.Result.Invalid("USE A 2-LETTER COUNTRY CODE"),
            PlayerProfileEditContract.buildInput("Ann", "Lee", "Austin", "", "USA")
        )
        // A tab plus space inside the name collapses to one space, city is trimmed, and region and
        // country are uppercased.
        val valid = PlayerProfileEditContract.buildInput(" Ann ", "Marie\t Lee", " Austin ", "tx", "us")
            as PlayerProfileEditContract.Result.Valid
        assertEquals(CloudPlayerProfileInput("Ann Marie Lee", "Austin", "TX", "US"), valid.input)
        // The saved session has a double space in the name and lowercase region and country codes.
        val saved = CloudAccountSession("u1", "a@x.example", "BHL-US-U1", "Ann  Marie Lee", "Austin", "tx", "us", true)
        // No change is reported against the normalized input, so hasChanges compares normalized
        // values rather than raw strings.
        assertEquals(false, PlayerProfileEditContract.hasChanges(saved, valid.input))
        assertEquals(true, PlayerProfileEditContract.hasChanges(saved.copy(city = "Dallas"), valid.input))
        assertEquals("Ann Marie Lee", FrontDoorOnboardingContract.namePreview("  Ann ", " Marie   Lee"))
        // A blank last name leaves the preview as the first name alone, with no trailing space.
        assertEquals("Ann", FrontDoorOnboardingContract.namePreview("Ann", " "))
    }
}
