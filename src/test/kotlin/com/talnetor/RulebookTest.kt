/*
 * Drives the rulebook screen and its search object through one user path and a set of direct
 * lookups. The UI test opens a chapter, goes back to the chapter list, opens the differences view
 * and then types two queries into the only text field. It calls settle() after each action so
 * recomposition finishes before the next assertion. The second test checks the same search,
 * differences and chapter lookups without any UI.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RulebookTest {
    @Test fun readAndSearchTheRulebook() = runComposeUiTest {
        setAppContent { RealEightBallRulebookCommandScreen() }
        onNodeWithText(RealEightBallRulebook.SOURCE_NOTE).assertExists()
        onNodeWithText("2. EQUIPMENT AND TABLE SETUP").performScrollTo().performClick()
        settle()
        onNodeWithText("2.1  PLAYABLE TABLE").performScrollTo().assertExists()
        // The differences entry is only reached from the chapter list, so the test returns there
        // first.
        onNodeWithText("‹  ALL CHAPTERS").performScrollTo().performClick()
        settle()
        onNodeWithText("REAL DIFFERENCES FROM BLA 9-BALL").performScrollTo().performClick()
        settle()
        onNodeWithText("5.3  NO 8-FIRST COMBINATIONS").performScrollTo().assertExists()
        // Every rule in the differences view carries this badge, so at least one must be present.
        assertTrue(onAllNodesWithText("DIFFERS FROM BLA").fetchSemanticsNodes().isNotEmpty())
        onNode(hasSetTextAction()).performScrollTo().performTextInput("combo")
        settle()
        onNodeWithText("5.3  NO 8-FIRST COMBINATIONS").performScrollTo().assertExists()
        // performTextInput inserts at the cursor, so the field now reads "combozzqx", a query no
        // rule can match.
        onNode(hasSetTextAction()).performTextInput("zzqx")
        settle()
        onNodeWithText("No rule matched", substring = true).performScrollTo().assertExists()
    }

    @Test fun rulebookSearchRules() {
        // Question words are ignored, and an empty query matches nothing.
        assertTrue(RealEightBallRulebook.search("what is the").isEmpty())
        assertTrue(RealEightBallRulebook.search("combo").any { it.rule.number == "5.3" })
        // Word forms meet: "pocketing" finds rules that say "pocketed".
        assertTrue(RealEightBallRulebook.search("pocketing").any { it.rule.number == "10.8" })
        // differences() must return only rules flagged as real differences.
        assertTrue(RealEightBallRulebook.differences().all { it.rule.realDifference })
        // A lowercase keyword resolves to the full chapter title.
        assertEquals("2. EQUIPMENT AND TABLE SETUP", RealEightBallRulebook.chapter("equipment")?.title)
    }
}
