/*
 * Holds two ready-built composable lambdas as values on a singleton object, so the same lambda
 * instances can be reused on each composition instead of being rebuilt. The first lambda draws the
 * whole Fair Play screen as one scrolling column. That column stacks, from top to bottom: header
 * texts, several FairPlayCard panels, the StreamKitProgramCard, and a two-by-two grid of
 * ReviewChip colour levels. The second lambda takes a ColumnScope receiver, which it ignores. It
 * lays out its own padded column of Stream Kit text and StreamKitStep milestone rows. Apart from
 * the remembered scroll position, the screen keeps no state, and every string and colour is fixed
 * in the code.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas: the Fair Play screen body and the Stream Kit card content.
internal object ComposableSingletonsHutchVisionFairPlayScreen {
    /**
     * composableLambdaInstance wraps the block with the given integer key and the boolean flag. It
     * returns a lambda of type Function2<Composer, Int, Unit>: Compose calls it with the current
     * Composer and an Int of change flags, and it returns nothing. The explicit cast restates that
     * type so callers see a plain function value. Because this is a val on an object, the wrapper
     * is created once, on first access to the object, and then shared by every caller. Changing
     * the key or the lambda's shape changes how the runtime identifies this group, so edit the
     * content inside the block rather than the wrapper around it.
     */
    internal val `lambda$_1218181367`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1218181367, false, @Composable {
      // Modifier order matters here. fillMaxSize makes the scroll viewport take the whole
      // available area. verticalScroll comes before padding, so the 16dp inset sits inside the
      // scrolled content and moves with it rather than staying fixed at the viewport edges.
      // rememberScrollState keeps the scroll offset across recompositions. spacedBy(14.dp) puts
      // 14dp only between neighbouring children, not before the first or after the last. In each
      // review-level Row, both chips use weight(1f) with an 8dp gap, so they split the width
      // equally. For example, on a 360dp-wide screen the content width is 360 − 2×16 = 328dp, and
      // each chip gets (328 − 8) / 2 = 160dp. The order of children here is the order shown on
      // screen.
      Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.Start,
      content = { 
        Text(
          text = "HUTCH VISION FAIR PLAY™",
          color = Color(0xFFF4F8F5),
          fontSize = 30.sp,
          fontWeight = FontWeight.Black
        )
        Text(
          text = "Play your best. Prove your game.",
          color = Color(0xFF8BC7FF),
          fontSize = 21.sp,
          fontWeight = FontWeight.Black,
          lineHeight = 27.sp
        )
        Text(
          text = "Stream the match. Build trusted evidence. Protect the player and the league.",
          color = Color(0xFFB3BDB5),
          fontSize = 18.sp,
          fontWeight = FontWeight.SemiBold,
          lineHeight = 25.sp
        )
        FairPlayCard(
          title = "VISION VERIFIED MATCH",
          accent = Color(0xFF55C64B),
          body = "A rated match can earn Vision Verified status when the player identity is complete, the stream covers nearly all of the match, the table view is usable, and Hutch Vision receives enough match evidence. Verified matches can carry stronger BHR confidence, Passport achievements, streaks and qualification value."
        )
        FairPlayCard(
          title = "WHY PLAYERS WANT FAIR PLAY",
          accent = Color(0xFF69DDA0),
          body = "Fair Play is designed to help honest players prove their real game. Streaming can build stronger rating credibility, saved highlights, career history, achievements, featured-match opportunities and a verified path toward major events."
        )
        StreamKitProgramCard()
        FairPlayCard(
          title = "WHY OPERATORS WANT FAIR PLAY",
          accent = Color(0xFFF4C84B),
          body = "Instead of driving from room to room trying to watch everyone, an operator can use trusted Vision evidence to focus attention on matches with unusual long-term patterns. The operator remains the final authority."
        )
        Text(
          text = "FAIR PLAY REVIEW LEVELS",
          color = Color(0xFFF4F8F5),
          fontSize = 21.sp,
          fontWeight = FontWeight.Black
        )
        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
          content = { 
            Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = { 
              ReviewChip(
                title = "GREEN",
                subtitle = "Normal",
                accent = Color(0xFF55C64B),
                modifier = Modifier.weight(1f)
              )
              ReviewChip(
                title = "BLUE",
                subtitle = "Improving",
                accent = Color(0xFF5DAEF2),
                modifier = Modifier.weight(1f)
              )
            }
            )
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top,
              content = { 
                ReviewChip(
                  title = "YELLOW",
                  subtitle = "Review",
                  accent = Color(0xFFF4C84B),
                  modifier = Modifier.weight(1f)
                )
                ReviewChip(
                  title = "RED",
                  subtitle = "Strong anomaly",
                  accent = Color(0xFFE36A5D),
                  modifier = Modifier.weight(1f)
                )
              }
            )
          }
        )
        FairPlayCard(
          title = "FAIR PLAY PROTECTS IMPROVEMENT",
          accent = Color(0xFF5DAEF2),
          body = "A player getting better is a success story. Verified improvement can be recognized separately from unusual concern patterns so a great night, hard practice or rapid progress is not treated as something negative."
        )
        FairPlayCard(
          title = "IMPORTANT: VISION PROVIDES EVIDENCE, NOT VERDICTS",
          accent = Color(0xFFE36A5D),
          body = "A missing stream, a bad night or a great night is not a Fair Play violation. Vision only creates a review-priority signal from repeated patterns and available evidence. Human league leadership reviews the match before any decision is made."
        )
        FairPlayCard(
          title = "VERIFIED PATH TO NATIONALS",
          accent = Color(0xFF8BC7FF),
          body = "A league can require a configurable percentage of qualifying matches to be Vision Verified before a player carries an established BHR into a major championship. Genuine improvement is allowed and great play at Nationals is never itself a penalty."
        )
        Text(
          text = "PLAY YOUR GAME • PROVE YOUR GAME • BUILD YOUR LEGACY",
          modifier = Modifier.fillMaxWidth(),
          color = Color(0xFFF4C84B),
          fontSize = 16.sp,
          fontWeight = FontWeight.Black
        )
      }
      )
    }) as Function2<Composer, Int, Unit>

    // Content of the Stream Kit program card, run with the card's ColumnScope as receiver.
    internal val `lambda$836629278`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(836629278, false, @Composable { _: ColumnScope ->
      Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
      content = { 
        Text(
          text = "BILLIARDHUTCH STREAM KIT™",
          color = Color(0xFF8BC7FF),
          fontSize = 22.sp,
          fontWeight = FontWeight.Black
        )
        Text(
          text = "Need a tripod? BilliardHutch can help players get camera-ready and reward them for actually using the kit. Program rewards are earned from Vision Verified match evidence — not just pressing GO LIVE.",
          color = Color(0xFFF4F8F5),
          fontSize = 17.sp,
          fontWeight = FontWeight.Medium,
          lineHeight = 24.sp
        )
        StreamKitStep(
          milestone = "1 VERIFIED MATCH",
          reward = "CAMERA READY achievement"
        )
        StreamKitStep(
          milestone = "3 VERIFIED MATCHES",
          reward = "Stream Kit eligibility"
        )
        StreamKitStep(
          milestone = "20 VERIFIED MATCHES",
          reward = "Stream Kit earned back"
        )
        StreamKitStep(
          milestone = "25 VERIFIED MATCHES",
          reward = "BROADCASTER achievement"
        )
        StreamKitStep(
          milestone = "50-MATCH VERIFIED STREAK",
          reward = "IRON STREAM achievement"
        )
        StreamKitStep(
          milestone = "50 VERIFIED + AUDIENCE",
          reward = "Creator eligibility path"
        )
        Text(
          text = "Kit rewards, credits and creator benefits are subject to the active BilliardHutch program terms. A missing stream never creates an automatic negative Fair Play judgment.",
          color = Color(0xFFB3BDB5),
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          lineHeight = 20.sp
        )
      }
      )
    }) as Function3<ColumnScope, Composer, Int, Unit>
}
