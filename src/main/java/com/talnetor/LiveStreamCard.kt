/*
 * Renders a live-stream control card in Jetpack Compose from plain status strings and callbacks,
 * and holds no state of its own. LiveStreamCard turns the status text into live, connecting and
 * error flags and checks whether server, platform and orientation are set. From these it decides
 * which controls are enabled and which label and color the status badge shows. The caller owns all
 * state: clicks only invoke the passed lambdas, and the card changes only when it is recomposed
 * with new arguments. OrientationButton draws each orientation choice, swapping between a filled
 * and an outlined button by selection.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private palette shared by the card and OrientationButton; a few other literal colors are
 * written inline further down.
 */
private val LivePanel = Color(0xFF101316)
private val LiveRaised = Color(0xFF171B1F)
private val LiveBorder = Color(0xFF2A3036)
private val LiveMuted = Color(0xFF9DA5AD)
private val LiveRed = Color(0xFFE31B23)
private val LiveGreen = Color(0xFF67D98A)
private val LiveAmber = Color(0xFFD6A84B)

/**
 * Every default describes an unconfigured, offline card, and the server and platform defaults
 * equal the sentinel strings checked below, so leaving them out counts as not configured.
 */
@Composable
fun LiveStreamCard(
    streamStatus: String = "Offline",
    server: String = "Not Configured",
    platform: String = "None",
    bitrateKbps: Int? = null,
    errorMessage: String? = null,
    selectedOrientation: StreamOrientationChoice? = null,
    onPortraitClick: () -> Unit = {},
    onLandscapeClick: () -> Unit = {},
    onConfigureClick: () -> Unit = {},
    onGoLiveClick: () -> Unit = {},
    onStopClick: () -> Unit = {}
) {
    // Status is matched on a trimmed, lower-cased copy, so " LIVE now" and "live" both count as
    // live; the raw streamStatus is still used for the fallback label.
    val normalizedStatus = streamStatus.trim().lowercase()
    val isLive = normalizedStatus.startsWith("live")
    // The flags can overlap, for example "Live (failed)" sets both isLive and hasError; the when
    // blocks below test in the order live, connecting, error, so live wins.
    val isConnecting = normalizedStatus.startsWith("connecting") || normalizedStatus.startsWith("starting")
    // Error is detected by the prefix "error" or by "failed" anywhere in the text, so "Connection
    // failed" sets hasError and is shown as CONNECTION ERROR.
    val hasError = normalizedStatus.startsWith("error") || normalizedStatus.contains("failed")
    // A blank value or the sentinel "Not Configured", in any letter case, counts as unset;
    // platform follows the same rule with "None".
    val serverIsConfigured = server.isNotBlank() && !server.equals("Not Configured", ignoreCase = true)
    val platformIsConfigured = platform.isNotBlank() && !platform.equals("None", ignoreCase = true)
    val streamIsConfigured = serverIsConfigured && platformIsConfigured
    val orientationSelected = selectedOrientation != null
    // Orientation buttons are locked while live or connecting, so the setup cannot change under an
    // active stream.
    val orientationControlsEnabled = !isLive && !isConnecting
    // Go Live needs a server, a platform, an orientation, and a state that is neither live nor
    // connecting. Example: server set, platform "none", orientation chosen gives false, because
    // "none" matches the sentinel.
    val goLiveEnabled = streamIsConfigured && orientationSelected && !isLive && !isConnecting

    // Live, connecting and error states get fixed labels; any other status echoes the caller's
    // text upper-cased, so "Offline" becomes "OFFLINE" and a blank status becomes "OFFLINE". A
    // bitrate is appended only while live, so 2500 gives "LIVE · 2500 kbps".
    val displayedStatus = when {
        isLive && bitrateKbps != null -> "LIVE · $bitrateKbps kbps"
        isLive -> "LIVE"
        isConnecting -> "CONNECTING"
        hasError -> "CONNECTION ERROR"
        else -> streamStatus.ifBlank { "OFFLINE" }.uppercase()
    }

    // Uses the same order as displayedStatus, so badge text and color always describe the same
    // state.
    val statusColor = when {
        isLive -> LiveGreen
        isConnecting -> LiveAmber
        hasError -> Color(0xFFD65C5C)
        else -> LiveMuted
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = LivePanel),
        border = BorderStroke(1.dp, LiveBorder)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header row with title and destination on the left and the status badge pushed to the
            // right by SpaceBetween.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        text = "LIVE STREAM",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Shows the platform only when it passed the sentinel check, so "None" is
                    // displayed as NO DESTINATION.
                    Text(
                        text = if (platformIsConfigured) platform else "NO DESTINATION",
                        color = LiveMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Box(
                    modifier = Modifier
                        .background(
                            color = LiveRaised,
                            shape = RoundedCornerShape(5.dp)
                        )
                        .padding(horizontal = 9.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = displayedStatus,
                        color = statusColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // The server text is limited to one line, so a long value cannot make the card taller.
            if (serverIsConfigured) {
                Text(
                    text = server,
                    color = LiveMuted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            } else {
                Text(
                    text = "Configure a stream destination before going live.",
                    color = LiveAmber,
                    fontSize = 11.sp
                )
            }

            // The error detail appears only when the status itself reads as an error, so an
            // errorMessage passed with a live or offline status is not shown. The isNullOrBlank
            // check also lets errorMessage be passed as a non-null String.
            if (hasError && !errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    color = Color(0xFFD65C5C),
                    fontSize = 11.sp
                )
            }

            Text(
                text = "VIDEO ORIENTATION",
                color = LiveMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button gets weight(1f) from this Row, so the two share the width equally;
                // OrientationButton only applies the modifier it is given.
                OrientationButton(
                    text = "PORTRAIT",
                    selected = selectedOrientation == StreamOrientationChoice.PORTRAIT,
                    enabled = orientationControlsEnabled,
                    onClick = onPortraitClick,
                    modifier = Modifier.weight(1f)
                )
                OrientationButton(
                    text = "LANDSCAPE",
                    selected = selectedOrientation == StreamOrientationChoice.LANDSCAPE,
                    enabled = orientationControlsEnabled,
                    onClick = onLandscapeClick,
                    modifier = Modifier.weight(1f)
                )
            }

            // orientationSelected already rules out null, so the safe calls only satisfy the
            // compiler; the label text comes from displayName on StreamOrientationChoice.
            Text(
                text = if (orientationSelected) {
                    "${selectedOrientation?.displayName?.uppercase()} SELECTED"
                } else {
                    "Choose an orientation to continue."
                },
                color = if (orientationSelected) LiveGreen else LiveAmber,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Enabled under the same condition as orientationControlsEnabled, so settings are
                // locked while live or connecting.
                OutlinedButton(
                    onClick = onConfigureClick,
                    modifier = Modifier.weight(1f),
                    enabled = !isLive && !isConnecting,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    border = BorderStroke(1.dp, LiveBorder)
                ) {
                    Text("SETTINGS", fontSize = 10.sp, fontWeight = FontWeight.Black)
                }

                when {
                    // The action button's role follows the state: Stop while live, a disabled
                    // placeholder while connecting, Go Live otherwise. Stop passes no enabled
                    // argument, so it is clickable whenever it is shown.
                    isLive -> {
                        Button(
                            onClick = onStopClick,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LiveRed,
                                contentColor = Color.White
                            )
                        ) {
                            Text("STOP", fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                    }

                    // While connecting, the card invokes no callback: this placeholder is disabled
                    // with an empty onClick, and Settings and the orientation buttons are disabled
                    // too.
                    isConnecting -> {
                        Button(
                            onClick = {},
                            modifier = Modifier.weight(1f),
                            enabled = false,
                            shape = RoundedCornerShape(6.dp)
                        ) {
                            Text("...", fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                    }

                    else -> {
                        // This branch covers both offline and error states, so after an error the
                        // user can start again as soon as goLiveEnabled holds.
                        Button(
                            onClick = onGoLiveClick,
                            modifier = Modifier.weight(1f),
                            enabled = goLiveEnabled,
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LiveRed,
                                contentColor = Color.White,
                                disabledContainerColor = Color(0xFF252B31),
                                disabledContentColor = Color(0xFF69727B)
                            )
                        ) {
                            Text("GO LIVE", fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }

            // Shown only when server or platform is missing; a missing orientation is reported by
            // the orientation label above instead.
            if (!streamIsConfigured) {
                Text(
                    text = "SETUP REQUIRED · Tap Configure to connect your destination.",
                    color = LiveMuted,
                    fontSize = 10.sp
                )
            }
        }
    }
}

/**
 * Selected and unselected states use different button types instead of one restyled button. The
 * selected style sets its disabled colors equal to its enabled ones, so the chosen orientation
 * stays highlighted while the controls are locked during a stream.
 */
@Composable
private fun OrientationButton(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF252B31),
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF252B31),
                disabledContentColor = Color.White
            )
        ) {
            Text(text = text, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
    } else {
        // Unselected buttons switch to disabledContentColor when disabled, so their text dims
        // while the selected button keeps its look.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color(0xFFD7DCE1),
                disabledContentColor = Color(0xFF69727B)
            ),
            border = BorderStroke(1.dp, LiveBorder)
        ) {
            Text(text = text, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
    }
}
