package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The measured Fair Play evidence of one match, read from this device's Vision session and stream
 * records for the match identity. It re-reads them every 5 seconds, because an open live segment
 * keeps counting up to now and the match screen beside it may start the session.
 */
@Composable
fun HutchVisionLiveEvidencePanel(
    assignment: CloudMatchAssignment,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val sessionStore = remember { HutchVisionSessionStore(context) }
    val streamStore = remember { HutchVisionStreamEvidenceStore(context) }
    var uiState by remember(assignment.matchIdentity.canonicalKey) { mutableStateOf(HutchVisionLiveEvidenceUiState()) }

    LaunchedEffect(assignment) {
        while (true) {
            val persisted = sessionStore.load(assignment.matchIdentity)
            val input = HutchVisionSessionInput(assignment, persisted?.calibration, persisted?.timeline.orEmpty())
            // An invalid stored session counts as not started rather than failing the screen.
            val started = persisted != null &&
                HutchVisionSessionContract.validate(input) == null &&
                HutchVisionSessionContract.build(input).matchState.started
            uiState = if (started) {
                val evidence = HutchVisionSessionContract.measuredEvidence(input, streamStore.load(assignment.matchIdentity))
                HutchVisionLiveEvidenceUiState(true, evidence, HutchVisionSessionContract.verification(input, evidence))
            } else {
                HutchVisionLiveEvidenceUiState()
            }
            delay(5_000L)
        }
    }

    val evidence = uiState.evidence
    val verification = uiState.verification
    if (uiState.sessionStarted && evidence != null && verification != null) {
        HutchVisionFairPlayEvidenceCard(
            presentation = HutchVisionFairPlayPresentationContract.build(verification, evidence),
            modifier = modifier
        )
    } else {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0D1711)),
            border = BorderStroke(1.dp, Color(0xFF61B8FF))
        ) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("LIVE VISION EVIDENCE • NOT STARTED", color = Color(0xFF61B8FF), fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(
                    "Calibrate the table and start the Vision match. Streamed coverage is measured from GO LIVE.",
                    color = Color(0xFFF5F8F6),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
