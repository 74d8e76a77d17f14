/*
 * A fully rounded badge with fixed text on the live colour; the caller can only position it
 * through modifier.
 */
package com.talnetor.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

/**
 * The red "LIVE" badge shown on a stream that is on air.
 */
@Composable
fun BhLivePill(modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a 50 percent corner radius, so the ends stay semicircular whatever
    // the text width.
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = BhColors.live) {
        Text(
            text = "● LIVE",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = BhColors.textPrimary,
            style = BhType.label
        )
    }
}
