/*
 * Drives the real app inside the Compose test host. startApp builds MainActivity with Robolectric
 * and renders the composition it stores, playStep turns a short text command into one user action,
 * and screenshot saves the topmost window as a PNG. Each action first prepares a Looper on the
 * compose thread and settles afterwards, so callers can assert right after a call returns.
 */
package com.talnetor

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.captureToImage
import com.google.firebase.auth.FirebaseAuth
import com.talnetor.localbackend.LocalBackend
import java.awt.EventQueue
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the start: runs MainActivity.onCreate under Robolectric (with an optional
 * launch URI) and shows the composition its setContent keeps in the Compose test host.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(launchUri: String? = null): MainActivity {
    LocalBackend.start()
    prepareComposeLooper()
    val intent = Intent(Intent.ACTION_VIEW).apply { launchUri?.let { data = Uri.parse(it) } }
    // setup() runs the activity through creation, so its stored content exists before the host
    // composes it.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The window's background from the activity's theme, painted behind the content as the decor view does.
    val windowBackground = activity.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        .run { getDrawable(0).also { recycle() } } as? ColorDrawable
    setContent {
        // If the theme background is missing or is not a plain colour, the box stays transparent.
        Box(Modifier.fillMaxSize().background(windowBackground?.let { Color(it.color) } ?: Color.Transparent)) {
            // Nothing is drawn inside the box until the activity has stored content.
            activity.composeContent.value?.invoke()
        }
    }
    settle()
    return activity
}

/** The host composes on the AWT event thread, which can be replaced; views made there (a WebView) need a Looper, as on Android's main thread. */
private fun prepareComposeLooper() = EventQueue.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }

/** The one node (or the N-th, from 1) that [matcher] finds, waiting up to 10 s for background answers to show it. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.awaitNode(matcher: SemanticsMatcher, n: Int? = null, unmerged: Boolean = false) =
    runCatching { awaitNodes(matcher, n ?: 1, unmerged) }
        .let { if (n == null) onNode(matcher, unmerged) else onAllNodes(matcher, unmerged)[n - 1] }

/** The topmost window: a dialog's when one is open. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.topWindow() = onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }

/**
 * One user step: `tap:TEXT` (`tap:TEXT#N`, the N-th node showing TEXT), `tapxy:X,Y` (pixels of
 * the screenshot), `type:LABEL=VALUE`, `back`, `verify:EMAIL` (follows the e-mail verification
 * link), `qr:VALUE` (what the next table scan reads), `grant:PERMISSION` (the user allows the
 * system's permission dialog).
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.playStep(step: String) {
    // A step without a colon, such as back, yields the whole text as the command and an empty
    // argument.
    val command = step.substringBefore(':').trim()
    val argument = step.substringAfter(':', "").trim()
    // Prepared again on every step, because the compose thread can be replaced between calls.
    prepareComposeLooper()
    when (command) {
        "tap" -> {
            // Only a trailing #digits counts as an index: tap:GO LIVE#2 looks for the second node
            // showing GO LIVE, and in "A#B#3" the text is "A#B".
            val numbered = Regex("(.*)#(\\d+)").matchEntire(argument)
            // Unmerged matching reaches text inside merged buttons. A scroll is attempted and its
            // failure ignored, because not every node sits in a scrollable container.
            awaitNode(hasText(numbered?.groupValues?.get(1) ?: argument), numbered?.groupValues?.get(2)?.toInt(), unmerged = true)
                .apply { runCatching { performScrollTo() } }.performClick()
        }
        "tapxy" -> topWindow().performTouchInput { argument.split(',').map { it.trim().toFloat() }.let { (x, y) -> click(Offset(x, y)) } }
        "type" -> awaitNode(hasSetTextAction() and hasText(argument.substringBefore('=')))
            .apply { runCatching { performScrollTo() } }
            .performTextReplacement(argument.substringAfter('='))
        "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.$argument")
        "back" -> onNodeWithText("← BACK  •", substring = true).performClick()
        "verify" -> check(FirebaseAuth.followVerificationLink(argument)) { "No verification mail was sent to $argument" }
        "qr" -> System.setProperty("talnetor.scanner.qr", argument)
        else -> error("Unknown step: $step")
    }
    // Every step ends with settle(), so the next step or screenshot comes after the step's effect.
    settle()
}

/** Writes what the host shows now as a PNG: the topmost window (a dialog) when there are several. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.screenshot(file: File) {
    // Creates the output directory if needed; the capture is converted to an AWT image so ImageIO
    // can write it.
    file.parentFile.mkdirs()
    ImageIO.write(topWindow().captureToImage().toAwtImage(), "png", file)
}
