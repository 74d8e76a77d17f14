/*
 * Walks the player and team center through a scrolling column. It checks the signed-in panel,
 * edits the profile city and confirms the stored document, then creates a team, builds and locks
 * its roster, and reads the directory totals. Every step acts on the same account and team, so the
 * steps must run in this order.
 */
package com.talnetor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTeamCenterTest {
    @Before fun setUp() = resetCloud()

    private fun ComposeUiTest.type(label: String, text: String) {
        // Finds the editable field carrying the label text and replaces its whole content, so
        // earlier typing in the same field is not kept.
        onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    }

    private fun ComposeUiTest.tap(text: String) {
        onNodeWithText(text).performScrollTo().performClick()
        settle()
    }

    @Test
    fun cloudPanelShowsMyIdAndRunsMyTeamBesideTheDirectory() = runComposeUiTest {
        val repository = BilliardHutchCloudRepository()
        repository.createAccount("ana@hall.example", "cue4break") {}
        repository.saveMyPlayerProfile(CloudPlayerProfileInput("Ana Lopez", "Austin", "TX", "US")) {}
        // The id shown on screen must equal stablePlayerId of the auth uid and country US.
        val playerId = BilliardHutchCloudContract.stablePlayerId(FirebaseAuth.getInstance().currentUser!!.uid, "US")
        setAppContent {
            // The scrolling Column gives performScrollTo a scrollable parent for reaching nodes
            // below the visible area.
            Column(Modifier.verticalScroll(rememberScrollState())) { GlobalPlayerTeamCenterContent(onBack = {}) }
        }
        settle()
        onNodeWithText("5M").assertExists()
        onNodeWithText("SEARCH PLAYER NAME, ID OR LOCATION").assertExists()
        onNodeWithText(playerId).assertExists()
        onNodeWithText("SIGNED IN • ana@hall.example • EMAIL NOT CONFIRMED YET").assertExists()

        type("City", "Houston")
        tap("SAVE PROFILE")
        var storedCity: String? = null
        FirebaseFirestore.getInstance().collection("players").document(FirebaseAuth.getInstance().currentUser!!.uid).get()
            .addOnCompleteListener { storedCity = it.result?.getString("city") }
        // The assertion runs right after get, so it relies on the completion listener having
        // already run.
        assertEquals("Houston", storedCity)

        type("Team name", "Rack Pack")
        type("Division", "Open")
        type("Home venue", "Corner Hall")
        tap("CREATE MY TEAM")
        onNodeWithText("Rack Pack").assertExists()
        // Entered in lower case. The later REMOVE BHL-US-A label shows the id is kept upper-cased.
        type("Player ID to add", "bhl-us-a")
        tap("ADD PLAYER")
        tap("LOCK ROSTER")
        // Locking is refused while the roster has fewer than five players.
        onNodeWithText("ROSTER NEEDS 5 TO 7 PLAYERS TO LOCK").assertExists()
        listOf("BHL-US-B", "BHL-US-C", "BHL-US-X", "BHL-US-D").forEach { type("Player ID to add", it); tap("ADD PLAYER") }
        // After BHL-US-X is removed, B, C and D remain alongside A. The lock then succeeds and the
        // directory reports Rack Pack with 5 PLAYERS.
        tap("REMOVE BHL-US-X")
        onNodeWithText("BHL-US-X").assertDoesNotExist()
        tap("LOCK ROSTER")
        onNodeWithText("ROSTER LOCKED", substring = true).assertExists()
        // Once the roster is locked, no remove buttons remain.
        onNodeWithText("REMOVE BHL-US-A").assertDoesNotExist()

        onNodeWithText("1 PLAYERS • 1 TEAMS • 0 ORGANIZATIONS").performScrollTo().assertExists()
        onNodeWithText("Ana Lopez • $playerId").assertExists()
        onNodeWithText("Rack Pack • 5 PLAYERS").assertExists()
    }
}
