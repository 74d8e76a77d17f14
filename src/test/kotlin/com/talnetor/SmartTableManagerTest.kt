/*
 * Exercises the director's Smart Table manager screen against the reset cloud store, then checks
 * the locator documents it leaves behind. One test takes a table through create, print, rotate,
 * revoke and reissue, and records the links the screen opens through its own UriHandler. The other
 * signs in a non-director and expects a refusal with nothing written. Assertions read the
 * smartTableLocators collection directly, so they see every locator record, active or not.
 */
package com.talnetor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SmartTableManagerTest {
    @Before fun setUp() = resetCloud()

    /**
     * Every URI the screen asks to open, in order, so the print step can be checked without
     * leaving the app.
     */
    private val opened = mutableListOf<String>()
    private val uriHandler = object : UriHandler {
        override fun openUri(uri: String) {
            opened += uri
        }
    }

    /**
     * Reads the task result at once, without waiting, so each call reflects the collection as it
     * stands after the last settle().
     */
    private fun locators() = FirebaseFirestore.getInstance().collection("smartTableLocators").get().result!!.documents

    @Test
    fun directorCreatesPrintsRotatesRevokesAndReissuesATableQr() = runComposeUiTest {
        val director = signUpPlayer("dir@hall.example", "Dee Rector")
        val league = seedLeagueWithVenue(director.uid)
        setAppContent {
            CompositionLocalProvider(LocalUriHandler provides uriHandler) {
                BilliardHutchSmartTableManagerScreen(league = league, onBack = {})
            }
        }
        settle()
        onNode(hasSetTextAction() and hasText("Smart Table name")).performTextInput("Table 1")
        onNodeWithText("CREATE SMART TABLE + QR").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • TABLE 1 IS SMART TABLE READY").assertExists()
        onNodeWithText("CONNECTED • CAMERA GUIDE NOT SET").performScrollTo().assertExists()
        // single() fails unless creating the table wrote exactly one locator.
        val first = locators().single()
        assertEquals("Table 1", first.getString("tableDisplayName"))

        onNodeWithText("OPEN PERMANENT QR PRINT VIEW").performScrollTo().performClick()
        // The print view is addressed by the locator document id, not by the table name.
        assertEquals(listOf("https://pool-league.example/smart-table-print.html?locator=${first.id}"), opened)

        onNodeWithText("ROTATE QR").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • NEW QR ISSUED FOR TABLE 1 • OLD QR REVOKED").assertExists()
        // Rotation keeps the old locator record but marks it inactive.
        assertEquals(false, locators().first { it.id == first.id }.getBoolean("active"))

        onNodeWithText("REVOKE QR").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • TABLE 1 QR REVOKED • PERMANENT TABLE ID PRESERVED").assertExists()
        val repository = BilliardHutchSmartTableManagerRepository()
        var revoked: BilliardHutchManagedSmartTable? = null
        // The listener is removed at once, so revoked holds only a snapshot delivered during
        // registration: the table in its revoked state, taken before the reissue below.
        repository.observeLeagueTables(league.leagueId) { revoked = it.tables.singleOrNull() }?.remove()
        onNodeWithText("REISSUE NEW QR FOR THIS TABLE").performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • TABLE 1 QR REISSUED • SAME PERMANENT TABLE ID").assertExists()
        var error: String? = null
        // Reissuing from that stale snapshot, after the screen has already reissued, must be
        // refused because the table has an active locator again.
        repository.reissueLocator(revoked!!) { _, message -> error = message }
        assertEquals("SMART TABLE ALREADY HAS AN ACTIVE QR", error)
        val all = locators()
        // Create, rotate and reissue each add one record, so three exist. Only the newest is
        // active, and all of them point at the same permanent table id.
        assertEquals(3, all.size)
        assertEquals(1, all.count { it.getBoolean("active") == true })
        assertTrue(all.all { it.getString("tableId") == first.getString("tableId") })
    }

    @Test
    fun aPlayerWhoIsNotADirectorIsRefused() = runComposeUiTest {
        val director = signUpPlayer("dir@hall.example", "Dee Rector")
        val league = seedLeagueWithVenue(director.uid)
        // The league stays owned by the director while a different player is signed in.
        FirebaseAuth.getInstance().signOut()
        signUpPlayer("pat@hall.example", "Pat Player")
        setAppContent { BilliardHutchSmartTableManagerScreen(league = league, onBack = {}) }
        settle()
        onNode(hasSetTextAction() and hasText("Smart Table name")).performTextInput("Table 1")
        onNodeWithText("CREATE SMART TABLE + QR").performScrollTo().performClick()
        settle()
        onNodeWithText("LEAGUE DIRECTOR AUTHORITY REQUIRED").assertExists()
        assertTrue(locators().isEmpty())
    }
}
