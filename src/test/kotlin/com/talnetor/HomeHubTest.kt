/*
 * Taps every card and row on BilliardHutchHubScreen in order and checks that each one reports its
 * own BilliardHutchDestination.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeHubTest {
    @Test
    fun everyCardAndRowOpensItsDestination() = runComposeUiTest {
        val opened = mutableListOf<BilliardHutchDestination>()
        // The hub's callback receives an item whose destination is recorded, so opened grows in
        // the order the taps happen.
        setAppContent { BilliardHutchHubScreen { opened += it.destination } }
        val titles = listOf(
            "MY MATCH", "GO LIVE", "TOURNAMENTS", "MY PLAYER ID & PROFILE", "WATCH LIVE",
            "REAL 8-BALL LEAGUE", "RULEBOOK", "PRO TOUR", "JUNIORS", "HUTCHBALL PRACTICE",
            "CREATOR NETWORK", "ACCOUNT & PRIVACY"
        )
        titles.forEach { onNodeWithText(it).performScrollTo().performClick() }
        // Titles differ from the enum names, for example GO LIVE maps to QUICK_STREAM. valueOf
        // throws if a listed name is not a constant.
        assertEquals(
            listOf(
                "MY_MATCH", "QUICK_STREAM", "TOURNAMENTS", "PLAYER_TEAM_CENTER", "WATCH_LIVE", "LEAGUE", "RULEBOOK",
                "PRO_TOUR", "JUNIORS", "HUTCHBALL", "CREATOR_NETWORK", "ACCOUNT_PRIVACY"
            ).map(BilliardHutchDestination::valueOf),
            opened
        )
    }
}
