/*
 * Shows a league portal hub that swaps between a choice menu and three full-screen destinations,
 * driven by one saved mode string. Buttons on the menu write a destination's name into that
 * string. Recomposition then reads it back through LeaguePortalMode and either draws the chosen
 * destination or falls through to the menu. Each destination returns to the menu by writing
 * "CHOICE". Each destination branch ends in an early return, so the menu is never drawn underneath
 * a destination.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes no parameters, so all navigation between the portal and its destinations is held inside
 * this composable's own saved state.
 */
@Composable
fun CloudLeaguePortalScreen() {
    // The mode is saved by its enum name
    var modeName by rememberSaveable { mutableStateOf("CHOICE") }
    // valueOf throws if the saved string names no enum constant. Every literal written to modeName
    // in this function ("CHOICE", "FIND_JOIN", "LEAGUE_CENTER", "FAIR_PLAY") must therefore match
    // a LeaguePortalMode constant exactly.
    val mode = LeaguePortalMode.valueOf(modeName)

    when (mode) {
        // FindJoinLeagueScreen receives the back action as a callback instead of a wrapping
        // header. The return skips the menu below.
        LeaguePortalMode.FIND_JOIN -> { FindJoinLeagueScreen(onBack = { modeName = "CHOICE" }); return }
        LeaguePortalMode.LEAGUE_CENTER -> {
            Column(Modifier.fillMaxSize()) {
                // A gold back button is fixed above the league center content, with a 60dp height.
                // Tapping it resets the mode so the next recomposition draws the menu.
                OutlinedButton(onClick = { modeName = "CHOICE" }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(60.dp), border = BorderStroke(1.dp, Color(0xFFF4C84B)), shape = RoundedCornerShape(14.dp)) { Text("← LEAGUE PORTAL", color = Color(0xFFF4C84B), fontWeight = FontWeight.Black) }
                // weight(1f) gives the embedded screen only the height left after the back button.
                // This keeps the button visible instead of letting the child claim the whole
                // column.
                Column(Modifier.weight(1f)) { CloudLeagueCenterWithStatusScreen() }
            }
            return
        }
        // Follows the same header-plus-weighted-body layout as the league center branch, with a
        // green accent in place of gold.
        LeaguePortalMode.FAIR_PLAY -> {
            Column(Modifier.fillMaxSize()) {
                OutlinedButton(onClick = { modeName = "CHOICE" }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(60.dp), border = BorderStroke(1.dp, Color(0xFF69DDA0)), shape = RoundedCornerShape(14.dp)) { Text("← LEAGUE PORTAL", color = Color(0xFF69DDA0), fontWeight = FontWeight.Black) }
                Column(Modifier.weight(1f)) { HutchVisionFairPlayScreen() }
            }
            return
        }
        // Does nothing here, so control continues past the when and renders the menu.
        LeaguePortalMode.CHOICE -> Unit
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFF040806)) {
        // Padding comes after verticalScroll, so the 16dp inset scrolls along with the cards
        // instead of staying fixed at the viewport edge.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("REAL 8-BALL LEAGUES", color = Color(0xFFF4F8F5), fontSize = 31.sp, fontWeight = FontWeight.Black)
            Text("Play in a league or run one. Choose the path you need.", color = Color(0xFFB3BDB5), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)

            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF101713)), border = BorderStroke(2.dp, Color(0xFF55C64B))) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("I WANT TO PLAY", color = Color(0xFF55C64B), fontSize = 23.sp, fontWeight = FontWeight.Black)
                    Text("Find registration-open player leagues in your state or region and send a real join request.", color = Color(0xFFF4F8F5), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
                    // Writing "FIND_JOIN" recomposes this function into the FIND_JOIN branch. The
                    // choice persists through rememberSaveable, so a recreated screen reopens on
                    // the same destination.
                    Button(onClick = { modeName = "FIND_JOIN" }, modifier = Modifier.fillMaxWidth().height(72.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF55C64B)), shape = RoundedCornerShape(16.dp)) { Text("FIND A LEAGUE", color = Color(0xFF040806), fontSize = 20.sp, fontWeight = FontWeight.Black) }
                }
            }

            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF101713)), border = BorderStroke(1.dp, Color(0xFF315A41))) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("I RUN A LEAGUE", color = Color(0xFFF4C84B), fontSize = 23.sp, fontWeight = FontWeight.Black)
                    Text("Create leagues, approve players, build schedules, run matches and manage standings.", color = Color(0xFFF4F8F5), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
                    // Writing "LEAGUE_CENTER" switches to the league center branch, which wraps
                    // CloudLeagueCenterWithStatusScreen under a back header.
                    OutlinedButton(onClick = { modeName = "LEAGUE_CENTER" }, modifier = Modifier.fillMaxWidth().height(68.dp), border = BorderStroke(2.dp, Color(0xFFF4C84B)), shape = RoundedCornerShape(16.dp)) { Text("OPEN LEAGUE CENTER", color = Color(0xFFF4C84B), fontSize = 18.sp, fontWeight = FontWeight.Black) }
                }
            }

            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF0D1712)), border = BorderStroke(2.dp, Color(0xFF69DDA0))) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("VISION VERIFIED FAIR PLAY", color = Color(0xFF69DDA0), fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text("Stream rated matches, strengthen BHR confidence, build Passport proof and give operators a smarter way to review unusual long-term performance patterns fairly.", color = Color(0xFFF4F8F5), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
                    // Writing "FAIR_PLAY" switches to the fair-play branch, which wraps
                    // HutchVisionFairPlayScreen under a back header.
                    OutlinedButton(onClick = { modeName = "FAIR_PLAY" }, modifier = Modifier.fillMaxWidth().height(68.dp), border = BorderStroke(2.dp, Color(0xFF69DDA0)), shape = RoundedCornerShape(16.dp)) { Text("OPEN FAIR PLAY", color = Color(0xFF69DDA0), fontSize = 18.sp, fontWeight = FontWeight.Black) }
                }
            }

            // A centered closing line sits at the bottom of the scrolling column. fillMaxWidth is
            // needed for TextAlign.Center to have width to center within.
            Text("ONE APP • ONE PLAYER ID • ONE LEAGUE PATH", modifier = Modifier.fillMaxWidth(), color = Color(0xFFB3BDB5), fontSize = 14.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        }
    }
}
