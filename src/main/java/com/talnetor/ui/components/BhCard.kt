/*
 * A clickable rounded card with a single variation, the primary flag, which switches the fill and
 * border colours together. Its content lambda is laid out in a padded Column.
 */
package com.talnetor.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnetor.ui.theme.BhColors

/**
 * The app's tappable card: a primary card gets the brand tint and a brand border, the others the
 * raised surface with the plain stroke.
 */
@Composable
fun BhCard(
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
    padding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (primary) BhColors.brandSoft else BhColors.surface,
        border = BorderStroke(1.dp, if (primary) BhColors.brand else BhColors.stroke)
    ) {
        // The padding sits on the inner Column, so the Surface's click area and border also cover
        // the padded edge. The caller's modifier goes on the Surface itself.
        Column(modifier = Modifier.padding(padding), content = content)
    }
}
