/*
 * An outlined button that always fills its width and is at least 52 dp tall. The text colour
 * switches between brand and muted through the button colours, while the border follows enabled
 * separately.
 */
package com.talnetor.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

/**
 * Full-width secondary button with a brand outline; greyed out while disabled.
 */
@Composable
fun BhOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, if (enabled) BhColors.brand else BhColors.stroke),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = BhColors.brand,
            disabledContentColor = BhColors.textMuted
        )
    ) {
        // Uses the shared button style but overrides only the font size, to 17 sp.
        Text(text, style = BhType.button.copy(fontSize = 17.sp))
    }
}
