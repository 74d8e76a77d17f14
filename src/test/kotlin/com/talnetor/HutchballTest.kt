/*
 * Exercises Hutchball rules in two ways: through the practice screen, and directly through
 * HutchballContract. The UI test taps shot buttons in sequence and checks the status line after
 * each one. The order matters because each shot acts on the turn, ball-in-hand and winner left by
 * the shot before it. The contract test passes each result's state into the next resolveShot call,
 * so the win is decided from the state after the foul. It ends by checking validateShot's messages
 * against the start, foul and finished states.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HutchballTest {
    @Test
    fun practiceShotsFollowTurnFoulAndWinRules() = runComposeUiTest {
        setAppContent { HutchballPracticeScreen(onBack = {}) }
        // Each tap scrolls first because the button may sit below the visible area, then settles
        // so the next assertion sees the recomposed status line.
        fun tap(label: String) {
            onNodeWithText(label).performScrollTo().performClick()
            settle()
        }
        tap("LEGAL POCKET • CONTINUE")
        onNodeWithText("LEGAL POCKET • LOW CONTINUES").assertExists()
        tap("MISS • END INNING")
        onNodeWithText("MISS • TURN TO HIGH").assertExists()
        // HIGH must hit the 15 first; the screen confirms contact on the 2.
        tap("WRONG FIRST CONTACT • FOUL")
        onNodeWithText("WRONG FIRST CONTACT • WRONG FIRST BALL • LOW HAS BALL IN HAND").assertExists()
        // After the foul LOW holds the turn and ball in hand, so potting the 8 on that turn ends
        // the game for LOW.
        tap("LEGAL 8-BALL POCKET • WIN")
        onNodeWithText("LOW WINS HUTCHBALL").assertExists()

        // Setup: HIGH breaks with the Hutch ball.
        tap("HIGH BREAKS")
        // Both the breaker and the ball choice are made before the status is checked, and the foul
        // that follows acts on that new setup.
        tap("HUTCH BALL")
        onNodeWithText("HIGH BREAKS • CONFIRM EACH SHOT MANUALLY").assertExists()
        tap("FOUL + HUTCH BALL POCKET • SPOT")
        onNodeWithText("FOUL HUTCH BALL POCKET • SCRATCH • LOW HAS BALL IN HAND • HUTCH BALL SPOTTED").assertExists()
    }

    @Test
    fun contractSpotsTheHutchBallOnAFoulAndRefusesImpossibleShots() {
        val start = HutchballContract.initialState(HutchballConfig(breakerRole = HutchballRole.HIGH))
        // With HIGH breaking, the one-argument form gives HIGH's required ball, 15, which shows
        // the turn starts with the breaker; passing LOW gives 1.
        assertEquals(15, HutchballContract.requiredFirstBall(start))
        assertEquals(1, HutchballContract.requiredFirstBall(start, HutchballRole.LOW))

        // Potting the 8 after a wrong first ball spots it and gives the opponent ball in hand.
        val foul = HutchballContract.resolveShot(start, HutchballShot(firstContactBall = 3, pocketedBalls = setOf(8, 4)))
        assertTrue(foul.foul)
        assertEquals("WRONG FIRST BALL", foul.foulReason)
        assertTrue(foul.hutchBallSpotted)
        assertFalse(foul.wonGame)
        // The 8 is back in remainingBalls because it was spotted, while the 4 pocketed on the same
        // foul shot stays off the table.
        assertTrue(8 in foul.state.remainingBalls)
        assertFalse(4 in foul.state.remainingBalls)
        assertEquals(HutchballRole.LOW, foul.state.turn)
        assertEquals(HutchballRole.LOW, foul.state.ballInHandFor)
        assertNull(foul.state.winner)

        // A clean pot of the 8 wins at once and clears ball in hand.
        val win = HutchballContract.resolveShot(foul.state, HutchballShot(firstContactBall = 1, pocketedBalls = setOf(8)))
        assertTrue(win.wonGame)
        assertEquals(HutchballRole.LOW, win.state.winner)
        assertNull(win.state.ballInHandFor)

        // validateShot returns a message instead of throwing; the three lines check a contact ball
        // already off the table, no contact ball at all, and any shot once a winner is set.
        assertEquals("FIRST CONTACT BALL IS NOT ON THE TABLE", HutchballContract.validateShot(foul.state, HutchballShot(4)))
        assertEquals("FIRST CONTACT BALL IS REQUIRED", HutchballContract.validateShot(start, HutchballShot(null)))
        assertEquals("HUTCHBALL GAME IS ALREADY OVER", HutchballContract.validateShot(win.state, HutchballShot(1)))
    }
}
