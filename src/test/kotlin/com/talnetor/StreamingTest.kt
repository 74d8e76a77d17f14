package com.talnetor

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    @Before
    fun setUp() {
        resetCloud()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /** GO LIVE asks for a missing permission, then needs a confirmed e-mail (Account Setup panel). */
    @Test
    fun goLiveNeedsPermissionAndConfirmedEmail() = runComposeUiTest {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cue@example.com", "chalk1234")
        var cameraGranted by mutableStateOf(false)
        var cameraRequests = 0
        setAppContent {
            ProfessionalDirectStreamScreen(
                microphonePermissionGranted = true,
                cameraPermissionGranted = cameraGranted,
                onRequestMicrophonePermission = {},
                onRequestCameraPermission = { cameraRequests++; cameraGranted = true },
                onOpenAdvancedStudio = {},
                initialMatchLink = null
            )
        }
        onNode(hasSetTextAction() and hasText("Player one")).performTextInput("Ana")
        onNode(hasSetTextAction() and hasText("Player two")).performTextInput("Ben")
        onNodeWithText("LANDSCAPE").performScrollTo().performClick()
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        settle()
        assertEquals(1, cameraRequests)

        onNodeWithText("GO LIVE").performScrollTo().performClick()
        settle()
        onNodeWithText("ACCOUNT SETUP").assertExists()
        onNodeWithText("SEND VERIFICATION").performScrollTo().performClick()
        settle()
        onNodeWithText("Verification email sent", substring = true).assertExists()
        assertTrue(FirebaseAuth.followVerificationLink("cue@example.com"))
        onNodeWithText("REFRESH").performScrollTo().performClick()
        settle()
        onNodeWithText("ACCOUNT SETUP").assertDoesNotExist()
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)
    }

    /** The manager keeps a live engine past the screen and releases it only when idle and detached. */
    @Test
    fun sessionManagerKeepsStreamUntilIdleAndDetached() {
        val context = RuntimeEnvironment.getApplication()
        val engine = BilliardHutchStreamingSessionManager.engine(context)
        val statuses = mutableListOf<String>()
        val callbacks = BilliardHutchStreamingSessionManager.UiCallbacks(onStatusChanged = { statuses += it })
        BilliardHutchStreamingSessionManager.attachUi(callbacks)
        engine.setStreamOrientation(landscape = true)
        engine.startStream("rtmp://ingest.example/live/key-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BilliardHutchStreamingSessionManager.isStreaming)
        assertEquals(BilliardHutchStreamPhase.LIVE, BilliardHutchStreamingSessionManager.phase)
        assertEquals("Live • Audio protected • 1280x720 landscape", statuses.last())

        UiCallbacksDisposable(callbacks, context).dispose()
        assertSame(engine, BilliardHutchStreamingSessionManager.engine(context))

        engine.stopStream()
        shadowOf(Looper.getMainLooper()).idle()
        BilliardHutchStreamingSessionManager.releaseIfIdle()
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)
        assertNotSame(engine, BilliardHutchStreamingSessionManager.engine(context))
        BilliardHutchStreamingSessionManager.releaseIfIdle()
    }
}
