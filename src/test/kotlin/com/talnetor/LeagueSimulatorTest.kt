/*
 * A UI test walks through the practice league simulator's tabs, and a unit test checks the ranking
 * done by LeagueNightEngine. The UI test reports a draw and then a real score, and checks the
 * standings, schedule and rules tabs. It then returns to the real league center. The unit test
 * reports one match on the engine's starting standings and checks the new order, the record label
 * and the error for an unknown team.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LeagueSimulatorTest {
    @Before fun setUp() = resetCloud()

    @Test fun practiceSimulatorTabs() = runComposeUiTest {
        // No sign-in happens here; the simulator is reached while signed out.
        setAppContent { CloudLeaguePortalScreen() }
        onNodeWithText("OPEN LEAGUE CENTER").performClick()
        settle()
        onNodeWithText("OPEN PRACTICE LEAGUE SIMULATOR").performScrollTo().performClick()
        settle()
        onNodeWithText("THE RUNOUTS vs BREAK KINGS").assertExists()
        // A draw is refused by the night engine.
        onNode(hasSetTextAction() and hasText("THE RUNOUTS")).performTextInput("4")
        onNode(hasSetTextAction() and hasText("BREAK KINGS")).performTextInput("4")
        onNodeWithText("REPORT PRACTICE RESULT").performClick()
        settle()
        onNodeWithText("LEAGUE MATCHES REQUIRE A WINNER.").assertExists()
        // Break Kings win 6-4. Both teams are then 7-2, and 7 wins at 3 points each make 21
        // points, so racks decide the order: 56 to 53.
        onNode(hasSetTextAction() and hasText("BREAK KINGS")).performTextReplacement("6")
        onNodeWithText("REPORT PRACTICE RESULT").performClick()
        settle()
        onNodeWithText("RESULT REPORTED • STANDINGS UPDATED").assertExists()
        onNodeWithText("STANDINGS").performClick()
        settle()
        onNodeWithText("1. THE RUNOUTS • 7-2 • 21 PTS • 56 RACKS").assertExists()
        onNodeWithText("2. BREAK KINGS • 7-2 • 21 PTS • 53 RACKS").assertExists()
        onNodeWithText("SCHEDULE").performClick()
        settle()
        onNodeWithText("SEASON SCHEDULE CENTER").performScrollTo().assertExists()
        onNodeWithText("RULES").performClick()
        settle()
        onNodeWithText("REAL DIFFERENCES FROM BLA 9-BALL").performScrollTo().assertExists()
        onNodeWithText("SIMULATOR DATA IS PRACTICE ONLY").performScrollTo().assertExists()
        // Leaving the simulator lands back on the portal's main heading.
        onNodeWithText("RETURN TO REAL CLOUD LEAGUE CENTER").performClick()
        settle()
        onNodeWithText("BILLIARDHUTCH LEAGUES").assertExists()
    }

    @Test fun nightEngineRanksOnPointsWinsRacks() {
        val start = LeagueNightEngine.startingStandings()
        // Arguments: the starting standings, the two team ids and their scores, 5 and 2.
        val after = LeagueNightEngine.reportMatch(start, "bank-shots", "eight-ball", 5, 2)
        // Bank Shots (15 pts, 5 wins, 44 racks) ties Eight Ball (15, 5, 45) on points and wins; racks decide.
        assertEquals(listOf("runouts", "break-kings", "eight-ball", "bank-shots"), after.map { it.teamId })
        // Eight Ball's record is shown as wins-losses.
        assertEquals("5-4", LeagueNightEngine.recordLabel(after.first { it.teamId == "eight-ball" }))
        // An unknown team id throws instead of returning the standings unchanged.
        assertEquals(
            "Both teams must exist in the standings.",
            runCatching { LeagueNightEngine.reportMatch(start, "runouts", "nobody", 5, 2) }.exceptionOrNull()?.message
        )
    }
}
