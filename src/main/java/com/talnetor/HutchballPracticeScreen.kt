/*
 * Renders a manual scoring screen for Hutchball practice racks, where players confirm each shot by
 * tapping a button. All rule logic is delegated to HutchballContract: the screen holds a
 * HutchballConfig and a game state, turns each button press into a HutchballShot, passes it to
 * resolveShot and stores the returned state plus a one-line summary. Changing the breaker or ball
 * type, or tapping reset, rebuilds the state from initialState, so any rack in progress is
 * discarded. The private composables below only lay out the status card, buttons and message
 * panels from values the main screen passes in.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette for every composable in this file; the panel, border and text colours are reused
 * across cards so the screen reads as one surface.
 */
private val HutchballBackground = Color(0xFF050806)
private val HutchballPanel = Color(0xFF111813)
private val HutchballBorder = Color(0xFF385944)
private val HutchballGreen = Color(0xFF49E58B)
private val HutchballGold = Color(0xFFFFC857)
private val HutchballBlue = Color(0xFF61B8FF)
private val HutchballRed = Color(0xFFFF737D)
private val HutchballText = Color(0xFFF5F8F6)
private val HutchballMuted = Color(0xFFB0BCB4)

@Composable
fun HutchballPracticeScreen(onBack: () -> Unit) {
    // Config is replaced only through resetPractice, using copies with one field changed.
    var config by remember { mutableStateOf(HutchballConfig()) }
    // Keyed on config, so a new config value makes remember discard this state and build a fresh
    // one from initialState on the next recomposition.
    var gameState by remember(config) { mutableStateOf(HutchballContract.initialState(config)) }
    // Holds the summary shown in the notice panel; it is overwritten after every shot, reset and
    // rejected button press.
    var lastMessage by remember { mutableStateOf("LOW BREAKS • CONFIRM EACH SHOT MANUALLY") }

    val winner = gameState.winner
    // The required first balls are looked up only while the game is undecided; once a winner
    // exists they stay null and the status card shows a dash for them.
    val requiredLow = if (winner == null) HutchballContract.requiredFirstBall(gameState, HutchballRole.LOW) else null
    val requiredHigh = if (winner == null) HutchballContract.requiredFirstBall(gameState, HutchballRole.HIGH) else null
    val requiredCurrent: Int? = if (winner == null) HutchballContract.requiredFirstBall(gameState) else null
    // Only the button and card text depends on this name; the pocketed number sent for the winning
    // ball is HUTCH_BALL_NUMBER for either ball type.
    val winningBallName = if (config.ballType == HutchballBallType.CUSTOM_HUTCH_BALL) {
        "HUTCH BALL"
    } else {
        "8-BALL"
    }

    // With no argument this keeps the current config, which is what the NEW RACK / RESET button
    // relies on.
    fun resetPractice(nextConfig: HutchballConfig = config) {
        config = nextConfig
        // This explicit assignment is what clears the rack when the config is unchanged, because
        // the remember key on gameState does not change in that case.
        gameState = HutchballContract.initialState(nextConfig)
        lastMessage = "${nextConfig.breakerRole.name} BREAKS • CONFIRM EACH SHOT MANUALLY"
    }

    // Applies one confirmed shot and builds the message as label, then a separator, then the
    // outcome.
    fun applyShot(label: String, shot: HutchballShot) {
        // Guards against late taps; the shot buttons are also hidden once a winner is set.
        if (gameState.winner != null) return
        // The shooter is read before resolving, because the resolved state may already name the
        // other player in turn.
        val shooter = gameState.turn
        val resolution = HutchballContract.resolveShot(gameState, shot)
        gameState = resolution.state
        val builder = StringBuilder()
        builder.append(label)
        builder.append(" • ")
        // Branch order matters: a winning shot is reported before any foul, and a foul before a
        // continuation. For example, a scratch whose resolution has no foulReason and gives the
        // turn to HIGH reads "SCRATCH • FOUL • HIGH HAS BALL IN HAND".
        when {
            resolution.wonGame -> builder.append("${shooter.name} WINS")
            resolution.foul -> {
                builder.append(resolution.foulReason ?: "FOUL")
                builder.append(" • ${resolution.state.turn.name} HAS BALL IN HAND")
                if (resolution.hutchBallSpotted) builder.append(" • HUTCH BALL SPOTTED")
            }
            resolution.shooterContinues -> builder.append("${shooter.name} CONTINUES")
            else -> builder.append("TURN TO ${resolution.state.turn.name}")
        }
        lastMessage = builder.toString()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = HutchballBackground,
    ) {
        // Scroll is applied before padding, so the 16dp inset scrolls together with the content on
        // short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 62.dp),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.5.dp, HutchballBorder),
            ) {
                Text(
                    text = "BACK TO VENUE HOME",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            Text(
                text = "HUTCHBALL™ PRACTICE",
                modifier = Modifier.fillMaxWidth(),
                color = HutchballText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Manual confirmation is authoritative. Hutch Vision may assist later, but it does not overrule the players or director until camera recognition is proven.",
                color = HutchballMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 25.sp,
            )

            // The ball count is the size of remainingBalls, whatever the contract leaves in that
            // collection.
            HutchballStatusCard(
                turn = gameState.turn,
                inning = gameState.inning,
                ballInHandFor = gameState.ballInHandFor,
                winner = winner,
                requiredLow = requiredLow,
                requiredHigh = requiredHigh,
                requiredCurrent = requiredCurrent,
                winningBallName = winningBallName,
                remainingCount = gameState.remainingBalls.size,
            )

            HutchballNotice(lastMessage)

            // Shot buttons exist only while the game is undecided; after a win the same slot shows
            // the winner card instead.
            if (winner == null) {
                Text(
                    text = "CONFIRM THE SHOT THAT JUST HAPPENED",
                    color = HutchballGold,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                )

                HutchballActionButton(
                    label = "LEGAL POCKET • CONTINUE",
                    accent = HutchballGreen,
                ) {
                    // Each handler looks up the required ball again at tap time rather than using
                    // the values computed for this composition.
                    val required = HutchballContract.requiredFirstBall(gameState)
                    // Takes the first remaining ball in collection order that is not the winning
                    // ball, not necessarily the required one. If the winning ball is the only one
                    // left, or none remain, no shot is sent and the player is told to use the win
                    // button.
                    val pocketed = gameState.remainingBalls.firstOrNull { it != HutchballContract.HUTCH_BALL_NUMBER }
                    if (pocketed == null) {
                        lastMessage = "ONLY THE WINNING BALL REMAINS • USE THE WIN BUTTON"
                    } else {
                        applyShot("LEGAL POCKET", HutchballShot(required, setOf(pocketed)))
                    }
                }
                HutchballActionButton(
                    label = "MISS • END INNING",
                    accent = HutchballBlue,
                ) {
                    val required = HutchballContract.requiredFirstBall(gameState)
                    // A miss is sent with the required ball as first contact and nothing pocketed.
                    applyShot("MISS", HutchballShot(required))
                }
                HutchballActionButton(
                    label = "WRONG FIRST CONTACT • FOUL",
                    accent = HutchballRed,
                ) {
                    val required = HutchballContract.requiredFirstBall(gameState)
                    // Any remaining ball that differs from the required one stands in as the wrong
                    // first contact; when required is null, the first remaining ball qualifies. If
                    // every remaining ball equals the required one, no foul can be built and only
                    // the message changes.
                    val wrong = gameState.remainingBalls.firstOrNull { it != required }
                    if (wrong != null) {
                        applyShot("WRONG FIRST CONTACT", HutchballShot(wrong))
                    } else {
                        lastMessage = "NO DIFFERENT BALL REMAINS TO CONFIRM A WRONG-FIRST-CONTACT FOUL"
                    }
                }
                HutchballActionButton(
                    label = "SCRATCH • BALL IN HAND",
                    accent = HutchballRed,
                ) {
                    // Uses requiredCurrent from this composition, which matches the value the
                    // other handlers look up at tap time.
                    applyShot("SCRATCH", HutchballShot(requiredCurrent, scratch = true))
                }
                HutchballActionButton(
                    label = "LEGAL $winningBallName POCKET • WIN",
                    accent = HutchballGold,
                ) {
                    val required = HutchballContract.requiredFirstBall(gameState)
                    // Sends the required first contact together with the winning ball as the
                    // pocketed ball; whether that wins is decided by resolveShot.
                    applyShot("LEGAL $winningBallName POCKET", HutchballShot(required, setOf(HutchballContract.HUTCH_BALL_NUMBER)))
                }
                HutchballActionButton(
                    label = "FOUL + $winningBallName POCKET • SPOT",
                    accent = HutchballRed,
                ) {
                    // Combines a scratch with pocketing the winning ball; applyShot appends the
                    // spotted note only when the resolution sets hutchBallSpotted.
                    applyShot(
                        "FOUL $winningBallName POCKET",
                        HutchballShot(requiredCurrent, setOf(HutchballContract.HUTCH_BALL_NUMBER), scratch = true),
                    )
                }
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = HutchballPanel),
                    border = BorderStroke(2.dp, HutchballGold),
                ) {
                    // Smart cast: winner is non-null in this branch, so its name is read directly.
                    Text(
                        text = "${winner.name} WINS HUTCHBALL",
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        color = HutchballGold,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Text(
                text = "PRACTICE SETUP",
                color = HutchballText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            // Both setup rows give their two buttons weight 1f so they split the width equally;
            // the check mark and the selected styling track the current config.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HutchballSmallButton(
                    label = if (config.breakerRole == HutchballRole.LOW) "LOW BREAKS ✓" else "LOW BREAKS",
                    selected = config.breakerRole == HutchballRole.LOW,
                    modifier = Modifier.weight(1f),
                ) {
                    // Choosing a breaker, even the one already selected, restarts the rack through
                    // resetPractice.
                    resetPractice(config.copy(breakerRole = HutchballRole.LOW))
                }
                HutchballSmallButton(
                    label = if (config.breakerRole == HutchballRole.HIGH) "HIGH BREAKS ✓" else "HIGH BREAKS",
                    selected = config.breakerRole == HutchballRole.HIGH,
                    modifier = Modifier.weight(1f),
                ) {
                    resetPractice(config.copy(breakerRole = HutchballRole.HIGH))
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HutchballSmallButton(
                    label = if (config.ballType == HutchballBallType.STANDARD_EIGHT) "8-BALL ✓" else "8-BALL",
                    selected = config.ballType == HutchballBallType.STANDARD_EIGHT,
                    modifier = Modifier.weight(1f),
                ) {
                    // Switching ball type also restarts the rack, because the rules state is
                    // rebuilt from the new config.
                    resetPractice(config.copy(ballType = HutchballBallType.STANDARD_EIGHT))
                }
                HutchballSmallButton(
                    label = if (config.ballType == HutchballBallType.CUSTOM_HUTCH_BALL) "HUTCH BALL ✓" else "HUTCH BALL",
                    selected = config.ballType == HutchballBallType.CUSTOM_HUTCH_BALL,
                    modifier = Modifier.weight(1f),
                ) {
                    resetPractice(config.copy(ballType = HutchballBallType.CUSTOM_HUTCH_BALL))
                }
            }

            // Resets using the current config unchanged, so the breaker and ball type stay as they
            // are.
            HutchballActionButton(
                label = "NEW RACK / RESET",
                accent = HutchballBlue,
            ) { resetPractice() }

            HutchballNotice(
                "COIN TABLE NOTE • A captain may use the official replacement Hutch Ball when the event permits it. " +
                "Verify regulation size, weight and table suitability. Never bypass or damage a table's ball-return system."
            )
        }
    }
}

/**
 * Stateless status panel: it only formats the values the screen passes in and does no rule lookups
 * of its own.
 */
@Composable
private fun HutchballStatusCard(
    turn: HutchballRole,
    inning: Int,
    ballInHandFor: HutchballRole?,
    winner: HutchballRole?,
    requiredLow: Int?,
    requiredHigh: Int?,
    requiredCurrent: Int?,
    winningBallName: String,
    remainingCount: Int,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = HutchballPanel),
        border = BorderStroke(1.5.dp, HutchballBorder),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The heading colour marks the phase: green while a shooter is up, gold once the game
            // is complete.
            Text(
                text = if (winner == null) "CURRENT SHOOTER • ${turn.name}" else "GAME COMPLETE",
                color = if (winner == null) HutchballGreen else HutchballGold,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "INNING $inning • $remainingCount BALLS ON TABLE",
                color = HutchballText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // Requirement, ball-in-hand and winning-ball lines appear only while the game is
            // undecided; a null requirement prints as a dash.
            if (winner == null) {
                Text(
                    text = "LOW MUST HIT • ${requiredLow ?: "—"}",
                    color = HutchballBlue,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = "HIGH MUST HIT • ${requiredHigh ?: "—"}",
                    color = HutchballGold,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = "RIGHT NOW • ${turn.name} MUST HIT ${requiredCurrent ?: "—"} FIRST",
                    color = HutchballText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
                // Shown only when the state names a player with ball in hand, which follows a
                // foul.
                if (ballInHandFor != null) {
                    Text(
                        text = "BALL IN HAND ANYWHERE • ${ballInHandFor.name}",
                        color = HutchballRed,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                Text(
                    text = "WINNING BALL • $winningBallName",
                    color = HutchballMuted,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Full-width primary button used for both shot confirmation and reset; the accent colour is the
 * only thing that changes between actions.
 */
@Composable
private fun HutchballActionButton(
    label: String,
    accent: Color,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accent,
            contentColor = Color(0xFF061008),
        ),
    ) {
        Text(
            text = label,
            fontSize = 19.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The caller's modifier is extended here, so the row weight passed in combines with the minimum
 * height.
 */
@Composable
private fun HutchballSmallButton(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 66.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.5.dp, if (selected) HutchballGreen else HutchballBorder),
    ) {
        Text(
            text = label,
            color = if (selected) HutchballGreen else HutchballText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Plain bordered panel used both for the latest shot summary and for the fixed table note at the
 * bottom of the screen.
 */
@Composable
private fun HutchballNotice(message: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = HutchballPanel),
        border = BorderStroke(1.dp, HutchballBorder),
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(14.dp),
            color = HutchballText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
    }
}
