/*
 * Hosts the tournament area in one composable that shows either a menu or one tournament screen,
 * chosen by a single saved mode value. Menu buttons write a mode name into that state. On the next
 * recomposition, the chain of mode checks composes only the matching screen and returns, so the
 * menu is never drawn alongside it. Each screen gets a back callback that writes MENU again,
 * except the mega command screen, whose callback writes the bracket simulator. The system back
 * gesture is handled here too, and it leaves the portal through onBackHome only from the menu.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by the menu below and by TournamentPortalButton. Each accent color passed to a
 * button tints both its border and its title.
 */
private val TournamentPortalBackground = Color(0xFF050806)
private val TournamentPortalBorder = Color(0xFF294033)
private val TournamentPortalGreen = Color(0xFF49E58B)
private val TournamentPortalGold = Color(0xFFFFC857)
private val TournamentPortalBlue = Color(0xFF61B8FF)
private val TournamentPortalText = Color(0xFFF5F8F6)
private val TournamentPortalMuted = Color(0xFFA6B3AA)

/**
 * onBackHome is called only while the menu is showing, either from the back gesture in MENU mode
 * or from the bottom button. onGoLive is forwarded unchanged to the TV table screen alone, and its
 * default is a lambda that does nothing.
 */
@Composable
fun TournamentPortalScreen(
    onBackHome: () -> Unit,
    onGoLive: (BilliardHutchLiveMatchLink) -> Unit = {}
) {
    // Mode is kept by name so rememberSaveable can restore it.
    var modeName by rememberSaveable { mutableStateOf(TournamentPortalMode.MENU.name) }
    // valueOf throws IllegalArgumentException if the restored name matches no TournamentPortalMode
    // constant. This can happen, for example, when a constant is renamed while state was saved
    // under the old name.
    val mode = TournamentPortalMode.valueOf(modeName)

    // From the menu, back leaves the portal. From any other mode it resets to MENU, and that
    // includes MEGA_COMMAND, even though that screen's own back callback returns to the bracket
    // simulator instead. If a composed sub-screen registers its own BackHandler, that handler is
    // added later and is dispatched first while it is enabled.
    BackHandler {
        if (mode == TournamentPortalMode.MENU) onBackHome()
        else modeName = TournamentPortalMode.MENU.name
    }

    // Each branch composes one screen and returns early, so nothing below it runs. Because mode
    // holds exactly one value, at most one branch matches, and the order of the checks does not
    // change which screen shows.
    if (mode == TournamentPortalMode.REAL_TOURNAMENT) {
        CloudTournamentDirectorScreen(
            onBackHome = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.DIRECTOR_PLAYER_REGISTRATION) {
        CloudTournamentOperatorRegistrationScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.FIRST_EVENT_ROSTER) {
        CloudTournamentFirstEventRosterScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.ROSTER_LOCK) {
        CloudTournamentRosterLockScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.FIRST_EVENT_LAUNCH) {
        CloudTournamentFirstEventLaunchScreen(
            onBackHome = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.MATCH_CONTROL) {
        CloudTournamentOperationalMatchControlScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.PLAYER_CREDIT_RECOVERY) {
        CloudTournamentPlayerCreditRecoveryScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.ADMINISTRATIVE_RESULTS) {
        CloudTournamentAdministrativeResultScreen(
            onBackHome = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    if (mode == TournamentPortalMode.RESULT_CORRECTION) {
        CloudTournamentResultCorrectionScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    // This is the only branch that receives onGoLive. Any BilliardHutchLiveMatchLink the screen
    // passes to it goes straight to this composable's caller.
    if (mode == TournamentPortalMode.TV_TABLE_STREAM) {
        CloudTournamentTvTableScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name },
            onGoLive = onGoLive
        )
        return
    }

    if (mode == TournamentPortalMode.RESULTS) {
        CloudTournamentResultsScreen(
            onBack = { modeName = TournamentPortalMode.MENU.name }
        )
        return
    }

    // The bracket simulator and the mega command screen form a pair. The simulator can open the
    // command screen directly, and the command screen's back callback goes to the simulator rather
    // than to the menu.
    if (mode == TournamentPortalMode.BRACKET_SIMULATOR) {
        BracketCenterScreen(
            onBackHome = { modeName = TournamentPortalMode.MENU.name },
            onOpenMegaCommand = {
                modeName = TournamentPortalMode.MEGA_COMMAND.name
            }
        )
        return
    }

    // Reachable both from the simulator and straight from the menu button further down. Either
    // way, its back callback lands on the simulator, not on the menu.
    if (mode == TournamentPortalMode.MEGA_COMMAND) {
        MegaTournamentCommandScreen(
            onBackBracket = {
                modeName = TournamentPortalMode.BRACKET_SIMULATOR.name
            }
        )
        return
    }

    // Reached only when mode matched none of the branches above, which includes MENU.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = TournamentPortalBackground
    ) {
        // verticalScroll is applied before the inset and content padding. That puts the status bar
        // and navigation bar insets inside the scrolling content, so they scroll away with it
        // instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "TOURNAMENT CENTER",
                color = TournamentPortalText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "Quick-start any cue-sport event: choose the game and format, add BilliardHutch IDs, set the field, tables and race, then start calling matches. The same player identity follows scoring, My Match and results.",
                color = TournamentPortalMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 25.sp
            )

            // The primary action is a filled Button with a taller minimum height than
            // TournamentPortalButton, which sets it apart from the outlined entries that follow.
            Button(
                onClick = {
                    modeName = TournamentPortalMode.REAL_TOURNAMENT.name
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 92.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TournamentPortalGreen,
                    contentColor = Color(0xFF031108)
                )
            ) {
                // The text is centered inside this button. In TournamentPortalButton, by contrast,
                // the full-width column leaves the title and description start-aligned.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "CREATE TOURNAMENT \u2022 PLAYERS SIGN UP",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "Create the event, open registration, and let eligible users join before the roster locks.",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 17.sp
                    )
                }
            }

            // Every menu entry below only writes a mode name. The chosen screen appears on the
            // next recomposition through the matching branch above.
            TournamentPortalButton(
                title = "REGISTER PLAYER \u2022 NO APP YET",
                description = "Director fallback for the first event. Create a permanent BHL ID and tournament player card from your phone, then add the player directly to the roster without making a fake account.",
                accent = TournamentPortalGreen
            ) {
                modeName =
                    TournamentPortalMode.DIRECTOR_PLAYER_REGISTRATION.name
            }

            TournamentPortalButton(
                title = "TOURNAMENT ROSTER",
                description = "Search BilliardHutch IDs, fill the next open seed, and enforce the event field cap even with multiple director devices.",
                accent = TournamentPortalGreen
            ) {
                modeName = TournamentPortalMode.FIRST_EVENT_ROSTER.name
            }

            TournamentPortalButton(
                title = "LOCK ROSTER & START CHECK-IN",
                description = "Verify the field and seeds, close registration, and move the event forward into CHECK-IN without allowing a stale device to move it backward.",
                accent = TournamentPortalGold
            ) {
                modeName = TournamentPortalMode.ROSTER_LOCK.name
            }

            // The described format rules and the player limit belong to the launch screen. This
            // entry only switches the mode, and the title text is not checked against anything
            // here.
            TournamentPortalButton(
                title = "TOURNAMENT LAUNCH \u2022 UP TO 64 PLAYERS",
                description = "After roster lock, check players in and launch the selected format. Single and Double Elimination build automatically; Round Robin, Swiss and Custom stay director-managed until their safe scheduling engines are proven.",
                accent = TournamentPortalGold
            ) {
                modeName = TournamentPortalMode.FIRST_EVENT_LAUNCH.name
            }

            TournamentPortalButton(
                title = "MATCH CONTROL",
                description = "Bounded table-scale control for real matches, scoring, final results and My Match updates without loading the entire bracket.",
                accent = TournamentPortalBlue
            ) {
                modeName = TournamentPortalMode.MATCH_CONTROL.name
            }

            TournamentPortalButton(
                title = "NO-SHOW / FORFEIT DESK",
                description = "Director-only no-show and forfeit results with two-step confirmation, preserved actual scores, bracket advancement and an audit trail.",
                accent = TournamentPortalGold
            ) {
                modeName = TournamentPortalMode.ADMINISTRATIVE_RESULTS.name
            }

            TournamentPortalButton(
                title = "CORRECT A RESULT",
                description = "Fix a score or winner entered wrong. The original stays on record with your name and reason; players move only if their next matches have not started.",
                accent = TournamentPortalGold
            ) {
                modeName = TournamentPortalMode.RESULT_CORRECTION.name
            }

            TournamentPortalButton(
                title = "VERIFY / RETRY PLAYER CREDIT",
                description = "Repair the post-match BHR, Match History and Passport handoff for a completed match without replaying the score, bracket advancement, table release or tournament result.",
                accent = TournamentPortalGreen
            ) {
                modeName =
                    TournamentPortalMode.PLAYER_CREDIT_RECOVERY.name
            }

            // Uses its own accent color literal instead of one of the shared palette constants.
            TournamentPortalButton(
                title = "\uD83D\uDD34 TV TABLE \u2022 STREAM MATCH",
                description = "Choose the official TV-table match and send its Match ID, BHL player IDs, names, race, venue and table into STREAM TO TWITCH automatically \u2014 no retyping.",
                accent = Color(0xFFFF5964)
            ) {
                modeName = TournamentPortalMode.TV_TABLE_STREAM.name
            }

            TournamentPortalButton(
                title = "TOURNAMENT RESULTS",
                description = "View completed events, the official champion and runner-up, the deciding match, and the recorded completion time.",
                accent = TournamentPortalGold
            ) {
                modeName = TournamentPortalMode.RESULTS.name
            }

            TournamentPortalButton(
                title = "BRACKET SIMULATOR",
                description = "Practice double elimination, tables, scoring and Undo without touching real player data.",
                accent = TournamentPortalGold
            ) {
                modeName = TournamentPortalMode.BRACKET_SIMULATOR.name
            }

            // Opens MEGA_COMMAND directly from the menu. Leaving it through its own back callback
            // still leads to the bracket simulator, not back here, while the system back gesture
            // returns here.
            TournamentPortalButton(
                title = "MEGA EVENT COMMAND",
                description = "Capacity and operations simulator for very large tournament events.",
                accent = TournamentPortalBlue
            ) {
                modeName = TournamentPortalMode.MEGA_COMMAND.name
            }

            // The second way out of the portal besides the back gesture. It calls onBackHome
            // directly and leaves modeName unchanged at MENU.
            OutlinedButton(
                onClick = onBackHome,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 62.dp),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, TournamentPortalBorder)
            ) {
                Text(
                    text = "BACK TO BILLIARDHUTCH MUSIC GUARD",
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Draws an outlined, full-width menu entry. The accent colors both the 1.5 dp border and the
 * title, while the description uses the shared text color. A click only invokes onClick, and every
 * caller in this file passes a lambda that writes modeName.
 */
@Composable
private fun TournamentPortalButton(
    title: String,
    description: String,
    accent: Color,
    onClick: () -> Unit
) {
    // heightIn sets only a minimum of 86 dp, so the button grows taller when a long description
    // wraps onto more lines.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 86.dp),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.5.dp, accent)
    ) {
        // fillMaxWidth makes the column span the button's content area, so text wraps at the
        // button's inner edge. The vertical padding adds 5 dp above the title and below the
        // description, on top of the button's own padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = title,
                color = accent,
                fontSize = 21.sp,
                fontWeight = FontWeight.Black
            )
            // The description uses a 20 sp line height at 15 sp size, so wrapped lines keep even
            // spacing. Its color stays neutral whatever the accent is.
            Text(
                text = description,
                color = TournamentPortalText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )
        }
    }
}
