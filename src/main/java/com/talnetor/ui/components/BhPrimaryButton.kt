/*
 * A filled full-width button in brand colours; large only raises the minimum height from 50 to 60
 * dp, and content can still make it taller.
 */
package com.talnetor.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

/**
 * Full-width brand-filled button for the main action; large makes it taller.
 */
@Composable
fun BhPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    large: Boolean = false
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = if (large) 60.dp else 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BhColors.brand,
            contentColor = BhColors.onBrand
        )
    ) {
        Text(text, style = BhType.button)
    }
}
