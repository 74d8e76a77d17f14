/*
 * Checks that the Hutch Lab analytics center shows 7-day and 30-day summaries to an analytics
 * admin and refuses everyone else. Events are recorded through BilliardHutchAnalytics before the
 * screen is composed. Switching users and refreshing then shows the refusal.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.talnetor.localbackend.LocalBackend
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HutchLabTest {
    /**
     * Cloud and analytics state are reset and LocalBackend is started before each test. The
     * talnetor.analytics.admins property lists the email that the test then signs in with.
     */
    @Before fun setUp() {
        resetCloud()
        FirebaseAnalytics.resetForTests()
        LocalBackend.start()
        System.setProperty("talnetor.analytics.admins", "admin@hall.example")
    }

    @Test
    fun adminSeesSevenAndThirtyDaySummariesOthersSeeNotAvailable() = runComposeUiTest {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("admin@hall.example", "cue4break")
        BilliardHutchAnalytics.initialize(RuntimeEnvironment.getApplication())
        // Two sessions created and one ended give the count of 2 and the 50% shown below.
        BilliardHutchAnalytics.liveSessionCreated("quick", linkedMatch = false, testMode = true)
        BilliardHutchAnalytics.liveSessionCreated("quick", linkedMatch = false, testMode = true)
        BilliardHutchAnalytics.liveSessionEnded("quick", linkedMatch = false, testMode = true)
        setAppContent { HutchLabAnalyticsCenterScreen(onBack = {}) }
        awaitText("7-DAY HUTCH LAB SNAPSHOT")
        onNodeWithText("LIVE SESSIONS CREATED").performScrollTo().assertExists()
        onNodeWithText("2").assertExists()
        onNodeWithText("50%").performScrollTo().assertExists()
        // Changing the window to 30 days reloads the snapshot under its own heading.
        onNodeWithText("30 DAYS").performScrollTo().performClick()
        awaitText("30-DAY HUTCH LAB SNAPSHOT")

        auth.signOut()
        auth.createUserWithEmailAndPassword("player@hall.example", "cue4break")
        // Signing in as a non-admin does not change the screen by itself. The refresh has to run
        // before the refusal appears.
        onNodeWithText("REFRESH ANALYTICS").performScrollTo().performClick()
        awaitText("ANALYTICS NOT AVAILABLE")
        onNodeWithText("HUTCH LAB ANALYTICS IS FOR ANALYTICS ADMINS ONLY").assertExists()
    }
}
