package com.talnetor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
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

/**
 * The host's part of the start: runs MainActivity.onCreate under Robolectric (with an optional
 * launch URI) and shows the composition its setContent keeps in the Compose test host.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(launchUri: String? = null): MainActivity {
    LocalBackend.start()
    // The host composes on the AWT event thread; views made there (a WebView) need a Looper, as on Android's main thread.
    EventQueue.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
    val intent = Intent(Intent.ACTION_VIEW).apply { launchUri?.let { data = Uri.parse(it) } }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    setContent { activity.composeContent.value?.invoke() }
    settle()
    return activity
}

/**
 * One user step: `tap:TEXT`, `type:LABEL=VALUE`, `back`, `verify:EMAIL` (follows the e-mail
 * verification link), `qr:VALUE` (what the next table scan reads).
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.playStep(step: String) {
    val command = step.substringBefore(':').trim()
    val argument = step.substringAfter(':', "").trim()
    when (command) {
        "tap" -> onNodeWithText(argument, useUnmergedTree = true).apply { runCatching { performScrollTo() } }.performClick()
        "type" -> onNode(hasSetTextAction() and hasText(argument.substringBefore('=')))
            .apply { runCatching { performScrollTo() } }
            .performTextReplacement(argument.substringAfter('='))
        "back" -> onNodeWithText("← BACK  •", substring = true).performClick()
        "verify" -> check(FirebaseAuth.followVerificationLink(argument)) { "No verification mail was sent to $argument" }
        "qr" -> System.setProperty("talnetor.scanner.qr", argument)
        else -> error("Unknown step: $step")
    }
    settle()
}

/** Writes what the host shows now as a PNG. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.screenshot(file: File) {
    file.parentFile.mkdirs()
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
}
