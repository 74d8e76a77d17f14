/*
 * Hosts app screens in a Robolectric Compose test and moves work that other threads post to the
 * main looper into the UI. setAppContent wraps content the way the app's screens expect. settle
 * and awaitNodes take turns draining the main looper and idling Compose. Tests call settle after
 * each interaction and awaitNodes when an answer arrives asynchronously. resetCloud clears the
 * shared database and accounts so no test sees another's data.
 */
package com.talnetor

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.talnetor.ui.theme.TalneTorTheme
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shows content as the activity stand-in's setContent does: the theme, LocalContext and LocalConfiguration. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.setAppContent(content: @Composable () -> Unit) {
    // The application context supplies both LocalContext and, through its resources,
    // LocalConfiguration, so the two always describe the same context.
    val context = RuntimeEnvironment.getApplication()
    setContent {
        CompositionLocalProvider(
            LocalContext provides context,
            LocalConfiguration provides context.resources.configuration
        ) { TalneTorTheme(content) }
    }
}

/** Runs what other threads posted to the main looper, then lets Compose settle. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle() {
    // Three rounds are run because draining the looper can schedule recomposition, and
    // recomposition can post new looper tasks, so a single pass may leave work pending on either
    // side.
    repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}

/**
 * Runs what other threads hand to the main looper (the HTTP clients' answers) until [matcher] finds
 * at least [count] nodes, for up to 10 s, then lets Compose settle.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitNodes(matcher: SemanticsMatcher, count: Int = 1, useUnmergedTree: Boolean = false) {
    // Each poll drains the looper before counting, because answers posted to it would otherwise
    // never run while waitUntil spins; if the count is not reached within 10 s, waitUntil fails
    // the test.
    waitUntil(timeoutMillis = 10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodes(matcher, useUnmergedTree).fetchSemanticsNodes().size >= count
    }
    settle()
}

/** Waits as [awaitNodes] until [text] shows. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = awaitNodes(hasText(text, substring))

/** A fresh database and no accounts, so each test starts from nothing. */
fun resetCloud() {
    FirebaseFirestore.clearAll()
    FirebaseAuth.resetForTests()
}
