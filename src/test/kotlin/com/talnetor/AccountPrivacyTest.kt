/*
 * Robolectric Compose tests of the account and privacy screen. One checks that its two page links
 * reach the injected UriHandler in order and that a regular player never sees the admin card. The
 * other checks that the account named in the analytics admin property sees that card and can open
 * it.
 */
package com.talnetor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.talnetor.localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountPrivacyTest {
    /**
     * Each test starts from an empty cloud and a running local back end, with exactly one
     * analytics admin named through a system property.
     */
    @Before fun setUp() {
        resetCloud()
        LocalBackend.start()
        System.setProperty("talnetor.analytics.admins", "admin@hall.example")
    }

    @Test
    fun pageLinksGoToThePlatformAndHutchLabStaysHiddenForPlayers() = runComposeUiTest {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("player@hall.example", "cue4break")
        val opened = mutableListOf<String>()
        val recorder = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        setAppContent {
            CompositionLocalProvider(LocalUriHandler provides recorder) { BilliardHutchAccountPrivacyScreen {} }
        }
        onNodeWithText("OPEN PRIVACY POLICY").performScrollTo().performClick()
        onNodeWithText("REQUEST ACCOUNT & DATA DELETION").performScrollTo().performClick()
        assertEquals(listOf("https://cueroom.example/privacy.html", "https://cueroom.example/account-deletion.html"), opened)
        // The admin card could appear only after a background answer, so the test waits and
        // settles before asserting that it is absent.
        Thread.sleep(500)
        settle()
        onNodeWithText("HUTCH LAB ADMIN").assertDoesNotExist()
    }

    @Test
    fun analyticsAdminGetsTheHutchLabCard() = runComposeUiTest {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("admin@hall.example", "cue4break")
        var analyticsOpened = false
        setAppContent { BilliardHutchAccountPrivacyScreen { analyticsOpened = true } }
        // Waits for the asynchronous admin check to show the card before tapping it.
        awaitText("HUTCH LAB ADMIN")
        onNodeWithText("OPEN HUTCH LAB").performScrollTo().performClick()
        assertEquals(true, analyticsOpened)
    }
}
