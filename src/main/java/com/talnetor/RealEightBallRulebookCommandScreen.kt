/*
 * Fills the screen with the rulebook content on a fixed dark surface, inside a column that scrolls
 * vertically and insets its content by 14 dp.
 */
package com.talnetor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The RULEBOOK destination: the rulebook content on a dark page that scrolls. The section frame
 * around it supplies the title and the back bar.
 */
@Composable
fun RealEightBallRulebookCommandScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF050907)) {
        // The scroll modifier comes before padding, so the 14 dp inset scrolls with the content
        // instead of staying fixed at the viewport edges.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)) {
            RealEightBallRulebookContent()
        }
    }
}
