/*
 * Renders one player's match card: the table number, a countdown clock, the two player names,
 * three event details and three actions (check in, directions and request director). MyMatchScreen
 * owns four saveable state values. A LaunchedEffect keyed on the clock and the check-in flag
 * lowers the clock once per second until the player checks in or it reaches zero. The buttons flip
 * these flags, and each flag switches labels, enabled state or notices further down the same
 * column. Sizes depend on a compact flag read from BoxWithConstraints. Private helper composables
 * draw the repeated pieces, and formatMyMatchClock turns seconds into mm:ss text.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Palette shared by every composable here; translucent variants are made at the call sites with
 * copy(alpha = …) rather than stored separately.
 */
private val MyMatchBackground = Color(0xFF020504)
private val MyMatchGreen = Color(0xFF54B63B)
private val MyMatchDeepGreen = Color(0xFF174619)
private val MyMatchGold = Color(0xFFF4C84B)
private val MyMatchBlue = Color(0xFF5D8FEA)
private val MyMatchText = Color(0xFFF6F7F5)
private val MyMatchMuted = Color(0xFFB6BCB7)

@Composable
fun MyMatchScreen(onBack: () -> Unit) {
    // Starts at 8 * 60 + 42 = 522 seconds, shown as 08:42. rememberSaveable keeps this and the
    // flags below across configuration changes, so rotating the device neither restarts the clock
    // nor clears a check-in.
    var secondsRemaining by rememberSaveable { mutableStateOf(8 * 60 + 42) }
    // Once true it stops the countdown and disables the check-in button, and nothing on this
    // screen sets it back to false.
    var isHere by rememberSaveable { mutableStateOf(false) }
    // The directions notice and the director notice are kept from showing together: each action
    // clears the other's flag, and checking in also hides directions.
    var showDirections by rememberSaveable { mutableStateOf(false) }
    var directorRequested by rememberSaveable { mutableStateOf(false) }

    // Routes the system back gesture to the caller's onBack instead of the default back dispatch.
    BackHandler(onBack = onBack)

    // Ticks down one second per relaunch until the player checks in or time runs out.
    LaunchedEffect(secondsRemaining, isHere) {
        // Because secondsRemaining is a key, each decrement cancels this effect and starts it
        // again, which produces the one-second loop. If isHere turns true during the delay, the
        // running effect is cancelled before it can subtract, so the clock freezes at its current
        // value. At 0 the effect runs but does nothing, so the clock stops at 00:00.
        if (!isHere && secondsRemaining > 0) {
            delay(1_000L)
            secondsRemaining -= 1
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Compact when either dimension is small. For example, a 411 × 891 dp window is compact on
        // both counts, and 480 × 950 dp is not.
        val compactPhone = maxWidth < 440.dp || maxHeight < 900.dp
        val verticalGap = if (compactPhone) 7.dp else 12.dp
        val heroSize = if (compactPhone) 64.sp else 84.sp
        val timerSize = if (compactPhone) 58.sp else 72.sp
        val buttonHeight = if (compactPhone) 60.dp else 72.dp

        // Decorative felt texture at 52% opacity with no content description. Crop scales it to
        // cover the whole box.
        Image(
            painter = painterResource(id = R.drawable.my_match_felt_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.52f
        )
        // Dark scrim at 34% alpha. It is declared after the image and before the Column, so it
        // draws over the texture and under all content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MyMatchBackground.copy(alpha = 0.34f))
        )

        // verticalScroll comes before the inset padding, so the status-bar and navigation-bar
        // padding sit inside the scrolling content. The column can still be read when it is taller
        // than a compact screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(verticalGap)
        ) {
            Image(
                painter = painterResource(id = R.drawable.billiardhutch_live_wordmark),
                contentDescription = "BilliardHutch Live",
                modifier = Modifier
                    .width(220.dp)
                    .height(36.dp),
                contentScale = ContentScale.Fit
            )

            HorizontalDivider(thickness = 1.dp, color = MyMatchDeepGreen)

            MyMatchSectionHeading("MY MATCH")

            // A lineHeight equal to fontSize keeps the large hero line tight, and maxLines = 1
            // stops it from wrapping on narrow widths.
            Text(
                text = "TABLE 42",
                modifier = Modifier.fillMaxWidth(),
                color = MyMatchGold,
                fontSize = heroSize,
                lineHeight = heroSize,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1
            )

            Icon(
                imageVector = Icons.Filled.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MyMatchGold
            )

            // Both this headline and the clock label below change as soon as isHere flips.
            Text(
                text = if (isHere) "ARRIVAL CONFIRMED" else "YOU’RE UP NEXT",
                modifier = Modifier.fillMaxWidth(),
                color = MyMatchText,
                fontSize = if (compactPhone) 27.sp else 32.sp,
                lineHeight = 32.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                color = Color.Transparent,
                border = BorderStroke(2.dp, MyMatchGreen.copy(alpha = 0.78f))
            ) {
                Column(
                    modifier = Modifier.padding(vertical = if (compactPhone) 6.dp else 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // After check-in this still shows the seconds left at that moment, because the
                    // countdown effect stops lowering the value.
                    Text(
                        text = formatMyMatchClock(secondsRemaining),
                        color = MyMatchGreen,
                        fontSize = timerSize,
                        lineHeight = timerSize,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = if (isHere) "CHECKED IN" else "REMAINING",
                        color = MyMatchGreen,
                        fontSize = if (compactPhone) 18.sp else 22.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                }
            }

            HorizontalDivider(thickness = 1.dp, color = MyMatchMuted.copy(alpha = 0.42f))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The weights 0.9 and 1.35 split the width left after "VS", so the second, longer
                // name gets about 60% of it. Names that still don't fit are ellipsized.
                MyMatchPlayerName("HUTCH", Modifier.weight(0.9f))
                Text(
                    text = "VS",
                    color = MyMatchGreen,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                MyMatchPlayerName("GENE DOZER", Modifier.weight(1.35f))
            }

            // The list is rebuilt on every recomposition, and its order is the display order of
            // the rows.
            val details = listOf(
                MyMatchDetail("REAL 8-BALL MAIN EVENT", MyMatchGold, Icons.Filled.EmojiEvents),
                MyMatchDetail("WINNERS ROUND 6", MyMatchBlue, Icons.Filled.Groups),
                MyMatchDetail("RACE TO 7", MyMatchBlue, Icons.Filled.SportsScore)
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.18f)
            ) {
                Column {
                    details.forEachIndexed { index, detail ->
                        MyMatchDetailRow(detail)
                        // A divider goes only between rows, so three details produce two dividers
                        // and there is no trailing rule.
                        if (index < details.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                thickness = 1.dp,
                                color = MyMatchDeepGreen
                            )
                        }
                    }
                }
            }

            // Check-in is one-way: the click sets isHere and hides directions, and enabled =
            // !isHere then disables the button. The disabled colors give the confirmed state a
            // deep-green look instead of a greyed-out one.
            Button(
                onClick = { isHere = true; showDirections = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(buttonHeight),
                enabled = !isHere,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MyMatchGreen,
                    contentColor = Color.White,
                    disabledContainerColor = MyMatchDeepGreen,
                    disabledContentColor = MyMatchText
                ),
                border = BorderStroke(2.dp, Color(0xFF76C958))
            ) {
                // After check-in the longer "CHECKED IN • TABLE 42" label drops to 17 sp so that
                // it fits on one line.
                Text(
                    text = if (isHere) "CHECKED IN • TABLE 42" else "I’M HERE",
                    fontSize = if (isHere) 17.sp else if (compactPhone) 25.sp else 29.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }

            // Toggles the directions notice on and off, and clears any director request so that
            // its notice disappears.
            MyMatchActionButton(
                text = "DIRECTIONS TO TABLE",
                icon = Icons.Filled.LocationOn,
                onClick = {
                    showDirections = !showDirections
                    directorRequested = false
                }
            )
            if (showDirections) {
                MyMatchNotice(
                    text = "2 MIN WALK • EAST HALL • ROW D",
                    color = MyMatchGreen
                )
            }

            // This is not a toggle: repeated taps keep directorRequested true. Each tap also hides
            // the directions notice.
            MyMatchActionButton(
                text = if (directorRequested) "DIRECTOR REQUESTED" else "REQUEST DIRECTOR",
                icon = Icons.Filled.HeadsetMic,
                onClick = {
                    directorRequested = true
                    showDirections = false
                }
            )
            if (directorRequested) {
                MyMatchNotice(
                    text = "REQUEST SENT • DIRECTOR STATION 12",
                    color = MyMatchGold
                )
            }

            // With spacedBy, this spacer adds one more verticalGap plus 2 dp below the last item,
            // so the final element does not sit flush against the navigation-bar padding.
            Spacer(Modifier.height(2.dp))
        }
    }
}

/**
 * Negative input is clamped to 0, so -5 gives "00:00". 522 gives 522 / 60 = 8 and 522 % 60 = 42,
 * or "08:42". Minutes are not capped at 59, so 3600 gives "60:00".
 */
fun formatMyMatchClock(totalSeconds: Int): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    return String.format("%02d:%02d", safeSeconds / 60, safeSeconds % 60)
}

@Composable
private fun MyMatchSectionHeading(text: String) {
    // Two gold rules with equal weight share the width that the text does not use, which keeps the
    // heading centered whatever its length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), thickness = 1.dp, color = MyMatchGold)
        Text(
            text = text,
            color = MyMatchText,
            fontSize = 21.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
        HorizontalDivider(modifier = Modifier.weight(1f), thickness = 1.dp, color = MyMatchGold)
    }
}

@Composable
private fun MyMatchPlayerName(name: String, modifier: Modifier = Modifier) {
    // The caller's modifier carries the row weight, and a single line with an ellipsis keeps both
    // names on the same baseline row.
    Text(
        text = name,
        modifier = modifier,
        color = MyMatchText,
        fontSize = 22.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun MyMatchDetailRow(detail: MyMatchDetail) {
    // Rows have a fixed 44 dp height so the details card keeps a steady size. The label's weight
    // pushes it into the remaining width, where long labels are ellipsized.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(
            imageVector = detail.icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = detail.tint
        )
        Text(
            text = detail.label,
            modifier = Modifier.weight(1f),
            color = MyMatchText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun MyMatchActionButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // The button content is laid out in a RowScope, so the label's weight(1f) can push the chevron
    // to the right edge. The icon and label then stay left-aligned at any button width.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, MyMatchDeepGreen),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MyMatchText
        )
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(23.dp),
            tint = MyMatchGreen
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = MyMatchText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.7.sp,
            textAlign = TextAlign.Start
        )
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = MyMatchGreen
        )
    }
}

@Composable
private fun MyMatchNotice(text: String, color: Color) {
    // The same color tints all three layers at different strengths: a 12% fill, a 60% border and
    // solid text.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.6f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}
