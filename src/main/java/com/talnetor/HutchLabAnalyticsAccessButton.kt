/*
 * Shows an admin entry card only when a summary client reports access. The client is created once
 * and remembered. A launched effect asks it for access, and the callback writes the answer into a
 * remembered boolean state. When that state is set to true, recomposition draws the card with a
 * heading, a short note and a button that passes clicks to onOpenAnalytics.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HutchLabAnalyticsAccessButton(
    onOpenAnalytics: () -> Unit
) {
    // Remembering the client keeps one instance across recompositions, so the effect keyed on it
    // does not restart.
    val checker = remember { BilliardHutchAnalyticsSummaryClient() }
    // Starts false, so nothing is drawn until the callback reports true; a false answer leaves the
    // card hidden.
    var hasAccess by remember { mutableStateOf(false) }

    // The effect runs when this composable enters composition, and its coroutine is cancelled when
    // the composable leaves.
    LaunchedEffect(checker) {
        checker.checkAccess { allowed -> hasAccess = allowed }
    }

    // Nothing is shown unless the client grants access.
    if (!hasAccess) return

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF101713)),
        border = BorderStroke(1.dp, Color(0xFF315A41))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "HUTCH LAB ADMIN",
                color = Color(0xFFF4C84B),
                fontSize = 21.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "Private aggregate product analytics. No raw player identity or streaming secrets.",
                color = Color(0xFFF4F8F5),
                fontSize = 17.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp)
            )
            // The minimum height of 64 dp keeps the button tall even though its label is a single
            // line.
            OutlinedButton(
                onClick = onOpenAnalytics,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(2.dp, Color(0xFF55C64B))
            ) {
                Text("OPEN HUTCH LAB", fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
