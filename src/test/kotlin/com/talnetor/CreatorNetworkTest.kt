/*
 * Exercises the creator network both through CreatorNetworkScreen and directly through
 * CreatorNetworkRepository. Identities are switched mid-test, either with signUp or by signing in
 * through FirebaseAuth, while the same screen stays composed. The screen must therefore follow
 * account changes without being rebuilt. The repository test collects every callback result in
 * call order and compares the whole list at the end.
 */
package com.talnetor

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CreatorNetworkTest {
    @Before fun setUp() = resetCloud()

    /**
     * A getter, so each use of cloud builds a fresh BilliardHutchCloudRepository. No repository
     * state is carried between calls.
     */
    private val cloud get() = BilliardHutchCloudRepository()

    /** Signs a new account in through the app's repository, with a player profile (and so a Player ID) when a name is given. */
    private fun signUp(email: String, name: String?) {
        // Any current user is signed out first, so calling signUp again switches the app to the
        // new account.
        FirebaseAuth.getInstance().signOut()
        // The shared password "secret123" is what the tests later use with
        // signInWithEmailAndPassword to return to the creator.
        cloud.createAccount(email, "secret123") { assertNull(it) }
        // With a null name no profile is saved, so the account has no Player ID.
        // screenShowsChannelRefusals relies on this to trigger the creator ID refusal.
        if (name != null) cloud.saveMyPlayerProfile(CloudPlayerProfileInput(name, "Austin", "TX", "US")) { assertNull(it) }
    }

    private fun ComposeUiTest.tap(text: String) {
        onNodeWithText(text).performScrollTo().performClick()
        settle()
    }

    private fun ComposeUiTest.type(label: String, text: String) {
        // Fields are found by their label text among editable nodes. performTextReplacement
        // overwrites the whole field, so typing into the same field again replaces the earlier
        // entry.
        onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    }

    private fun ComposeUiTest.shows(text: String) {
        onNodeWithText(text).assertExists()
    }

    @Test
    fun creatorRunsChannelAndFanFollowsAndBooks() = runComposeUiTest {
        signUp("creator@example.com", "Ana Cruz")
        setAppContent { CreatorNetworkScreen(onBack = {}) }
        settle()

        // The creator makes a channel, then schedules and deletes a broadcast.
        tap("CREATE MY CHANNEL")
        type("Channel name", "Austin Pool Live")
        type("Top venues (comma separated)", "Hall A, Hall B")
        tap("SAVE CHANNEL")
        shows("CHANNEL SAVED")
        type("Broadcast title", "Friday 9-ball")
        type("Venue", "Hall A")
        // The start time is far in the future so it passes the future-only rule that the
        // repository test checks.
        type("Starts (YYYY-MM-DD HH:MM)", "2099-05-01 19:30")
        tap("SCHEDULE BROADCAST")
        shows("BROADCAST SCHEDULED")
        shows("Friday 9-ball")
        // Deleting the only scheduled broadcast leaves the list empty, which produces the NO
        // UPCOMING BROADCASTS line.
        tap("DELETE")
        shows("BROADCAST REMOVED")
        shows("NO UPCOMING BROADCASTS")
        type("Broadcast title", "Saturday final")
        type("Venue", "Hall B")
        type("Starts (YYYY-MM-DD HH:MM)", "2099-05-02 20:00")
        // The time zone is set only for the second broadcast, and the fan later sees it echoed
        // next to the start time.
        type("Time zone", "America/Chicago")
        tap("SCHEDULE BROADCAST")

        // A fan finds the channel by place, follows it, sees the broadcast and sends a booking inquiry.
        signUp("fan@example.com", "Ben Diaz")
        // The screen is left composed across the account switch. settle lets it react to the fan
        // becoming the signed-in user.
        settle()
        tap("← BACK")
        tap("DISCOVER CHANNELS")
        // The partial city "aus" still finds Austin. Two letters is the minimum the repository
        // accepts for a city search.
        type("City (optional)", "aus")
        tap("SEARCH CHANNELS")
        tap("OPEN Austin Pool Live")
        shows("Saturday final")
        shows("2099-05-02 20:00 • America/Chicago")
        tap("FOLLOW")
        shows("FOLLOWING Austin Pool Live")
        tap("UNFOLLOW")
        shows("UNFOLLOWED Austin Pool Live")
        // The inquiry is sent after unfollowing, which shows that sending a booking inquiry does
        // not require following the channel.
        type("Inquiry title", "League night")
        type("Message", "Please stream our league final.")
        tap("SEND BOOKING INQUIRY")
        shows("BOOKING INQUIRY SENT")

        // The creator accepts it from the inbox.
        FirebaseAuth.getInstance().signOut()
        // The switch back uses FirebaseAuth directly, not the repository, so the screen has to
        // pick up the creator through its own account observation.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("creator@example.com", "secret123")
        settle()
        tap("← BACK")
        tap("← BACK")
        // The inbox label includes the pending count. The fan's single inquiry makes it 1.
        tap("INBOX (1 PENDING)")
        // A substring match is used because the sender line carries more text after the name.
        onNodeWithText("FROM Ben Diaz", substring = true).assertExists()
        tap("ACCEPT")
        shows("INQUIRY ACCEPTED")
        shows("BOOKING • ACCEPTED")
    }

    @Test
    fun screenShowsChannelRefusals() = runComposeUiTest {
        signUp("noprofile@example.com", null)
        setAppContent { CreatorNetworkScreen(onBack = {}) }
        settle()
        tap("CREATE MY CHANNEL")
        type("Channel name", "Austin Pool Live")
        tap("SAVE CHANNEL")
        shows("PERMANENT BHL CREATOR ID IS REQUIRED")

        // The form is still showing after the refusal, so the creator can fill the same Channel
        // name field again once signed in with a Player ID.
        signUp("creator@example.com", "Ana Cruz")
        settle()
        // "AB" is 2 characters, one short of the 3 to 80 range.
        type("Channel name", "AB")
        tap("SAVE CHANNEL")
        shows("CHANNEL NAME MUST BE 3 TO 80 CHARACTERS")
    }

    @Test
    fun repositoryRefusesSelfDealingBadInputAndDecidingTwice() {
        val network = CreatorNetworkRepository()
        val results = mutableListOf<String?>()
        // Every refusal and success is appended in call order. The single assertEquals at the end
        // therefore checks each message and the order in which the calls completed.
        val record: (String?) -> Unit = { results += it }
        signUp("creator@example.com", "Ana Cruz")
        val creatorUid = FirebaseAuth.getInstance().currentUser!!.uid
        // Following your own uid is refused.
        network.follow(creatorUid, record)
        network.sendInquiry(CreatorInquiryInput(creatorUid, CreatorInquiryType.SPONSOR, "BHL-US-ABCDEF123456", "Ana Cruz", "Sponsor me", "A long enough message."), record)
        // A start time of one millisecond ago is enough to fail the future-only rule.
        network.scheduleBroadcast(CreatorBroadcastInput("Old match", "Hall A", "Austin", "TX", System.currentTimeMillis() - 1, "America/Chicago", CreatorBroadcastSource.OTHER), record)
        // A city of "a" is one letter, below the 2-letter minimum. search reports through
        // errorMessage instead of a plain string.
        network.search(CreatorNetworkQuery("US", "TX", "a")) { results += it.errorMessage }

        signUp("fan@example.com", "Ben Diaz")
        // "short" is 5 characters, under the 10 to 500 message range.
        network.sendInquiry(CreatorInquiryInput(creatorUid, CreatorInquiryType.BOOKING, "BHL-US-ABCDEF123456", "Ben Diaz", "League night", "short"), record)
        network.sendInquiry(CreatorInquiryInput(creatorUid, CreatorInquiryType.BOOKING, "BHL-US-ABCDEF123456", "Ben Diaz", "League night", "Please stream our final."), record)
        // single() passes only because refused inquiries were never written, leaving the fan's
        // valid inquiry as the one document.
        val requestId = FirebaseFirestore.getInstance().collection("creatorInquiries").get().result.documents.single().id
        // The fan is still signed in, so deciding the inquiry is refused for lack of creator
        // authority.
        network.decideInquiry(requestId, CreatorInquiryStatus.ACCEPTED, record)

        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("creator@example.com", "secret123")
        // PENDING is not an accepted decision, even for the creator.
        network.decideInquiry(requestId, CreatorInquiryStatus.PENDING, record)
        network.decideInquiry(requestId, CreatorInquiryStatus.DECLINED, record)
        // Once the inquiry is DECLINED it is no longer pending, so a later ACCEPTED is refused.
        network.decideInquiry(requestId, CreatorInquiryStatus.ACCEPTED, record)

        assertEquals(
            listOf(
                "CHOOSE ANOTHER CREATOR TO FOLLOW",
                "YOU CANNOT SEND AN INQUIRY TO YOUR OWN CHANNEL",
                "UPCOMING BROADCAST MUST BE IN THE FUTURE",
                "CITY SEARCH NEEDS AT LEAST 2 LETTERS",
                "INQUIRY MESSAGE MUST BE 10 TO 500 CHARACTERS",
                null,
                "CREATOR AUTHORITY REQUIRED",
                "CHOOSE ACCEPT OR DECLINE",
                null,
                "INQUIRY IS NO LONGER PENDING"
            ),
            results
        )
    }
}
