/*
 * A JUnit entry point used as a launcher. It reads an optional launch URI and a
 * semicolon-separated step list from system properties, then plays each step and saves a numbered
 * screenshot after it.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start launcher, not a test: `mvn -q test -Dtest=AppLaunch -Dapp.uri=… -Dapp.steps="tap:…;type:…=…"`
 * starts MainActivity, plays the steps and writes a screenshot after each to target/screens/.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() = runComposeUiTest {
        // The directory is emptied on each run, so only this run's screenshots remain.
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        startApp(System.getProperty("app.uri")?.takeIf { it.isNotBlank() })
        screenshot(File(screens, "00-start.png"))
        System.getProperty("app.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                println("step ${index + 1}: $step")
                playStep(step)
                // Runs of other characters become one dash, trimmed and cut to 40 characters, e.g.
                // tap:GO LIVE as the second step gives 02-tap-GO-LIVE.png.
                val name = step.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(40)
                screenshot(File(screens, "%02d-%s.png".format(index + 1, name)))
            }
    }
}
