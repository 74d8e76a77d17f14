/*
 * Collects four table-corner taps over a live camera preview and turns them into a table
 * calibration. Each tap becomes a 0..1 point measured against the preview size, is kept in
 * remembered state, and is drawn back on a Canvas as dots and lines, with any saved profile's
 * corners shown as a dashed blue guide. On the fourth tap HutchVisionContract validates the
 * calibration. A valid one may seed the first guide through the profile actions and is then handed
 * to onCalibrationReady, while an invalid one shows its error text. Reset clears the corners and
 * restores the opening instruction, and without camera permission only a request button appears.
 */
package com.talnetor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns permission handling and receives the finished calibration. guidanceProfile is
 * optional because the composable falls back to the composition-local profile when it is null.
 */
@Composable
fun HutchVisionCalibrationCard(
    cameraPermissionGranted: Boolean,
    onRequestCameraPermission: () -> Unit,
    onCalibrationReady: (HutchVisionTableCalibration) -> Unit,
    modifier: Modifier = Modifier,
    guidanceProfile: BilliardHutchSmartTableCameraProfile? = null
) {
    // An explicit parameter wins over the composition local. When both are null, no guide panel or
    // dashed guide is shown and the plain instruction text is used.
    val effectiveGuidanceProfile = guidanceProfile ?: LocalHutchVisionSmartTableCameraProfile.current
    // These actions may be null, in which case a valid calibration is still reported but never
    // used to seed a guide.
    val profileActions = LocalHutchVisionSmartTableCameraProfileActions.current
    // The measured pixel size of the preview box, zero until the first layout. Both drawing and
    // tap handling bail out while either side is zero, which avoids dividing by zero.
    var previewSize by remember { mutableStateOf(IntSize.Zero) }
    // Kept as a MutableState object rather than a delegated var, so the tap handler and the Canvas
    // both read and replace the same list through .value. The list holds normalized points in tap
    // order and never grows past four.
    val corners = remember { mutableStateOf(emptyList<HutchVisionPoint>()) }
    // Keyed on profile id and revision, so a different profile or revision rebuilds the message
    // with the matching instruction. The corners state has no keys and keeps any taps already
    // made.
    val statusMessage = remember(effectiveGuidanceProfile?.profileId, effectiveGuidanceProfile?.revision) {
        mutableStateOf(
            if (effectiveGuidanceProfile == null) {
                "Tap the 4 table corners clockwise, starting at the top-left corner."
            } else {
                "Line the real table up with the blue saved guide, then tap the 4 real table corners clockwise."
            }
        )
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0C1510))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "TABLE CALIBRATION",
                color = Color(0xFF61B8FF),
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )

            // The guide panel appears only when a profile is in effect.
            if (effectiveGuidanceProfile != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF0B1B27)
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text(
                            text = "SMART TABLE CAMERA GUIDE • REV ${effectiveGuidanceProfile.revision}",
                            color = Color(0xFF61B8FF),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "GUIDANCE ONLY • THIS DOES NOT VERIFY THE CURRENT MATCH CAMERA",
                            color = Color(0xFFFFC857),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 18.sp
                        )
                        // A blank setup note adds no empty line to the panel.
                        if (effectiveGuidanceProfile.setupNote.isNotBlank()) {
                            Text(
                                text = effectiveGuidanceProfile.setupNote,
                                color = Color(0xFFF5F8F6),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }

            // The permission notice replaces the status text only on screen. The stored status
            // message is left untouched for when permission is granted.
            Text(
                text = if (cameraPermissionGranted) {
                    statusMessage.value
                } else {
                    "Camera permission is required to calibrate the real table view."
                },
                color = Color(0xFFF5F8F6),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp
            )

            if (!cameraPermissionGranted) {
                Button(
                    onClick = onRequestCameraPermission,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF61B8FF)
                    )
                ) {
                    Text(
                        text = "ALLOW CAMERA FOR CALIBRATION",
                        color = Color(0xFF02070C),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            } else {
                // The Canvas and the tap overlay both match this box's size, so a point normalized
                // from a tap maps back to the same pixel when drawn.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onSizeChanged { previewSize = it },
                    contentAlignment = Alignment.TopStart
                ) {
                    CameraPreviewCard(
                        cameraPermissionGranted = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Canvas(
                        modifier = Modifier.matchParentSize()
                    ) {
                        // Skips drawing until the box has been measured.
                        if (previewSize.width <= 0 || previewSize.height <= 0) return@Canvas

                        // Saved guide corners are also normalized, so they are scaled by the
                        // canvas size. For example, (0.25, 0.5) on an 800×400 canvas lands at
                        // (200, 200).
                        val savedGuideCorners = effectiveGuidanceProfile
                            ?.targetCalibration
                            ?.corners
                            .orEmpty()
                            .map { point ->
                                Offset(
                                    x = point.x * size.width,
                                    y = point.y * size.height
                                )
                            }

                        // Only a guide with exactly four corners is drawn. Any other count,
                        // including none, draws nothing.
                        if (savedGuideCorners.size == 4) {
                            val guideColor = Color(0xFF61B8FF).copy(alpha = 0.82f)
                            savedGuideCorners.forEachIndexed { index, offset ->
                                drawCircle(
                                    color = guideColor,
                                    radius = 11f,
                                    center = offset
                                )
                                // The modulo wraps the last index to 0, so corner 4 connects back
                                // to corner 1 and closes the dashed outline.
                                drawLine(
                                    color = guideColor,
                                    start = offset,
                                    end = savedGuideCorners[(index + 1) % savedGuideCorners.size],
                                    strokeWidth = 4f,
                                    pathEffect = PathEffect.dashPathEffect(
                                        floatArrayOf(16f, 10f),
                                        0f
                                    )
                                )
                            }
                        }

                        // User taps go through the same scaling as the guide, so both line up on
                        // the same preview.
                        val drawn = corners.value.map { point ->
                            Offset(
                                x = point.x * size.width,
                                y = point.y * size.height
                            )
                        }

                        drawn.forEachIndexed { index, offset ->
                            drawCircle(
                                color = Color(0xFFFFC857),
                                radius = 14f,
                                center = offset
                            )
                            drawCircle(
                                color = Color.White,
                                radius = 5f,
                                center = offset
                            )

                            // Each corner after the first is joined to the one tapped before it,
                            // which traces the tap order on screen.
                            if (index > 0) {
                                drawLine(
                                    color = Color(0xFF49E58B),
                                    start = drawn[index - 1],
                                    end = offset,
                                    strokeWidth = 5f
                                )
                            }
                        }

                        // The closing edge from the last corner back to the first appears only
                        // once all four corners exist.
                        if (drawn.size == 4) {
                            drawLine(
                                color = Color(0xFF49E58B),
                                start = drawn.last(),
                                end = drawn.first(),
                                strokeWidth = 5f
                            )
                        }
                    }

                    // A transparent layer stacked over the preview and Canvas that receives the
                    // taps. Keying pointerInput on the corner list and preview size restarts the
                    // gesture detector whenever either one changes.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .pointerInput(corners.value, previewSize) {
                                detectTapGestures { tap ->
                                    if (corners.value.size >= 4) return@detectTapGestures
                                    if (previewSize.width <= 0 || previewSize.height <= 0) return@detectTapGestures

                                    // Divides by the box size and clamps into 0..1. For example, a
                                    // tap at (300, 150) in a 600×300 box gives (0.5, 0.5), and a
                                    // tap just past an edge is pinned to that edge.
                                    val point = HutchVisionPoint(
                                        x = (tap.x / previewSize.width.toFloat()).coerceIn(0f, 1f),
                                        y = (tap.y / previewSize.height.toFloat()).coerceIn(0f, 1f)
                                    )

                                    // Assigning a new list changes the state value, which redraws
                                    // the Canvas and updates the counter.
                                    val next = corners.value + point
                                    corners.value = next

                                    // Prompts for the next corner. After the second tap the
                                    // message reads "Corner 2 saved. Tap corner 3."
                                    if (next.size < 4) {
                                        statusMessage.value =
                                            "Corner ${next.size} saved. Tap corner ${next.size + 1}."
                                    } else {
                                        val calibration = HutchVisionTableCalibration(
                                            corners = next
                                        )
                                        // A null result means the calibration passed. Otherwise
                                        // the returned text is shown as the status, and the four
                                        // corners stay in place, so the user must press RESET to
                                        // try again.
                                        val error = HutchVisionContract.validateCalibration(calibration)
                                        if (error == null) {
                                            // Seeding happens only when actions exist and report
                                            // it is allowed, and it runs before the caller is
                                            // notified.
                                            if (profileActions?.canSeedFirstGuide == true) {
                                                profileActions.seedFirstGuide(calibration)
                                            }
                                            statusMessage.value = "4 corners captured. Fresh table calibration is ready."
                                            onCalibrationReady(calibration)
                                        } else {
                                            statusMessage.value = error
                                        }
                                    }
                                }
                            }
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The counter turns green only at four corners, whether or not validation
                    // passed.
                    Text(
                        text = "${corners.value.size}/4 CORNERS",
                        modifier = Modifier.weight(1f),
                        color = if (corners.value.size == 4) Color(0xFF49E58B) else Color(0xFFFFC857),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Clears the corners and restores the same opening instruction the status
                    // state starts with. The button is enabled only once at least one corner
                    // exists.
                    Button(
                        onClick = {
                            corners.value = emptyList()
                            statusMessage.value =
                                if (effectiveGuidanceProfile == null) {
                                    "Tap the 4 table corners clockwise, starting at the top-left corner."
                                } else {
                                    "Line the real table up with the blue saved guide, then tap the 4 real table corners clockwise."
                                }
                        },
                        enabled = corners.value.isNotEmpty()
                    ) {
                        Text(
                            text = "RESET",
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
            }

            // This footer is shown in every state, including while permission is missing.
            Text(
                text = "Calibration maps camera pixels to normalized table coordinates. A saved Smart Table guide can speed setup, but only the fresh current-match calibration can support Vision evidence.",
                color = Color(0xFFA6B3AA),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp
            )
        }
    }
}
