/*
 * Checks that a free member sees Pro features marked as requiring Pro and that no DEV TEST control
 * is rendered. It also checks that one tap on the subscribe button calls onSubscribe exactly once.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProScreenTest {
    @Test
    fun freeMemberSeesLockedFeaturesAndNoDevBypass() = runComposeUiTest {
        var subscribeTaps = 0
        setAppContent { ProScreen(onBack = {}, onSubscribe = { subscribeTaps++ }) }

        assertTrue(onAllNodesWithText("REQUIRES BILLIARDHUTCH LIVE PRO").fetchSemanticsNodes().isNotEmpty())
        // An empty node list means no node anywhere carries the DEV TEST text.
        assertTrue(onAllNodesWithText("DEV TEST").fetchSemanticsNodes().isEmpty())
        onNodeWithText("SUBSCRIBE TO UNLOCK PRO").performClick()
        assertEquals(1, subscribeTaps)
    }
}
