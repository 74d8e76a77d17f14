/*
 * Draws one dark, scrolling portal for the pro tour whose content switches between pages by a
 * single saved mode name. The entry composable always draws a fixed header. It shows a back button
 * on every page except home, then hands off to one page composable per mode. Pages emit their
 * texts and cards straight into the outer column, built from three shared pieces: a menu button, a
 * feature card and a notice card. The home menu is the only place that moves to a page other than
 * home, and the back button is the only way back. The command page is the one page with its own
 * toggle state.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by every composable here. All entries are private except BhptGreen, which is
 * internal so other files in the same module can use it.
 */
private val BhptBackground = Color(0xFF040706)
private val BhptPanel = Color(0xFF101713)
private val BhptText = Color(0xFFF5F8F6)
private val BhptMuted = Color(0xFFACB8B0)
private val BhptGold = Color(0xFFFFC857)
internal val BhptGreen = Color(0xFF49E58B)
private val BhptBlue = Color(0xFF61B8FF)
private val BhptRed = Color(0xFFFF6B6B)

/**
 * Root of the portal. onOpenTournamentCenter is never called in this function; it is only passed
 * to the event director screen in the command branch, and its default does nothing.
 */
@Composable
fun BilliardHutchProTourScreen(onOpenTournamentCenter: () -> Unit = {}) {
    // The mode is saved by name so it survives configuration changes.
    var modeName by rememberSaveable { mutableStateOf("HOME") }
    // modeName must always hold an exact constant name, because valueOf throws
    // IllegalArgumentException for any other string. The only writers here store the literal
    // "HOME" or it.name from the home menu, and both are valid names.
    val mode = BhptPortalMode.valueOf(modeName)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = BhptBackground,
    ) {
        // The scroll comes before the padding, so the 14dp inset sits inside the scrolled content
        // and moves with it. The page composables below have no container of their own. Their Text
        // and Card calls become direct children of this Column, so the 14dp spacing also falls
        // between every item of every page.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title and tagline are drawn above every mode, so each page's content starts
            // below them.
            Text(
                text = "BILLIARDHUTCH PRO TOUR",
                color = BhptText,
                fontSize = 31.sp,
                lineHeight = 35.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "PLAY YOUR WAY IN • PROVE IT ON STREAM • CLIMB THE TOUR",
                color = BhptGold,
                fontSize = 17.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.Black,
            )
            // The back button is shown on every page except home. It resets the mode by writing
            // the string "HOME", which has to match the HOME constant's name for valueOf on the
            // next recomposition.
            if (mode != BhptPortalMode.HOME) {
                OutlinedButton(
                    onClick = { modeName = "HOME" },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, BhptGreen),
                ) { Text(text = "BACK TO BILLIARDHUTCH PRO TOUR", color = BhptText, fontSize = 16.sp) }
            }
            // Each mode maps to exactly one branch. Changing modeName recomposes this function and
            // swaps the whole page body, while the header stays in place.
            when (mode) {
                BhptPortalMode.HOME -> BhptHome { modeName = it.name }
                // The command page stacks two composables in one branch: the local toggle controls
                // first, then the event director screen that gets the tournament-center callback.
                BhptPortalMode.TOUR_COMMAND -> { BhptTourCommand(); BhptEventDirectorScreen(onOpenTournamentCenter) }
                BhptPortalMode.ROAD_TO_TOUR -> BhptRoadToTour()
                BhptPortalMode.OFFICIAL_SCHEDULE -> BhptOfficialScheduleScreen()
                BhptPortalMode.RANKINGS -> BhptOfficialRankingsScreen()
                BhptPortalMode.EVENT_LADDER -> BhptEventLadder()
                BhptPortalMode.Q_SCHOOL -> BhptQSchoolInfo()
                BhptPortalMode.TOUR_CARD_PATH -> BhptTourCardPath()
                BhptPortalMode.TOUR_CARD_ROSTER -> BhptTourCardLedgerScreen()
                BhptPortalMode.WORLD_PATHWAY -> BhptWorldPathway()
                BhptPortalMode.WORLD_FIELD -> BhptWorldChampionshipFieldScreen()
            }
        }
    }
}

/**
 * Home page. open is its only output, and each menu button passes one fixed mode to it. The root
 * turns that mode into its name and stores it. The buttons appear in the order they are called.
 */
@Composable
private fun BhptHome(open: (BhptPortalMode) -> Unit) {
    // The notice comes first, so the status message sits above the menu on home.
    BhptNotice(
        title = "FOUNDING TOUR • BUILD MODE",
        body = "The BHPT software foundation is live inside the app. Official dates, rankings, Tour Cards and championship seats stay empty until trusted records are actually published.",
        accent = BhptBlue,
    )
    BhptFeatureCard(
        title = "ONE WORLD TOUR • MANY WAYS IN",
        body = "A player can begin in a local room, BilliardHutch league, open qualifier or approved event and climb through published competition instead of needing fame or an invitation.",
        accent = BhptGreen,
    )
    // Accent colours here only tint each button's border and label; they carry no logic and can
    // repeat across entries.
    BhptMenuButton("PRO TOUR COMMAND", "Run check-in, tables, live matches, results, brackets and the event broadcast from one control center", BhptRed) { open(BhptPortalMode.TOUR_COMMAND) }
    BhptMenuButton("ROAD TO THE TOUR", "Local pool → regional open → Challenger → Q School → Pro Tour → World Championship", BhptGreen) { open(BhptPortalMode.ROAD_TO_TOUR) }
    BhptMenuButton("OFFICIAL TOUR SCHEDULE", "Approved BHPT stops only — pending drafts stay hidden", BhptRed) { open(BhptPortalMode.OFFICIAL_SCHEDULE) }
    BhptMenuButton("BHPT RANKINGS", "Live official standings from the trusted results ledger", BhptGold) { open(BhptPortalMode.RANKINGS) }
    BhptMenuButton("EVENT LADDER", "Qualifiers, Challenger, Q School, Pro Tour, Majors and World Championship", BhptBlue) { open(BhptPortalMode.EVENT_LADDER) }
    BhptMenuButton("Q SCHOOL", "Tour Card cut line, card positions and qualification logic", BhptGold) { open(BhptPortalMode.Q_SCHOOL) }
    BhptMenuButton("HOW TO EARN A TOUR CARD", "Published routes into professional playing status", BhptGreen) { open(BhptPortalMode.TOUR_CARD_PATH) }
    BhptMenuButton("TOUR CARD ROSTER", "Official professional-card holders and how each card was earned", BhptGold) { open(BhptPortalMode.TOUR_CARD_ROSTER) }
    BhptMenuButton("WORLD OPEN PATHWAY", "American pool and international players feeding one championship system", BhptGreen) { open(BhptPortalMode.WORLD_PATHWAY) }
    BhptMenuButton("WORLD CHAMPIONSHIP FIELD", "Qualified players with the reason each seat was earned", BhptRed) { open(BhptPortalMode.WORLD_FIELD) }
    BhptFeatureCard(
        title = "REAL 8-BALL • SIGNATURE CHAMPIONSHIP PRODUCT",
        body = "BHPT can showcase Real 8-Ball as a signature BilliardHutch discipline while also supporting 8-Ball, 9-Ball, 10-Ball, One-Pocket, Banks and Straight Pool.",
        accent = BhptRed,
    )
}

/**
 * The three flags are saveable while this branch is composed. Going back to home removes the
 * branch from composition and drops them, so reopening the page starts again with check-in open,
 * the desk off air and results unlocked. In this file they only drive the notice text, its colour
 * and the button labels.
 */
@Composable
private fun BhptTourCommand() {
    var checkInOpen by rememberSaveable { mutableStateOf(true) }
    var streamDeskLive by rememberSaveable { mutableStateOf(false) }
    var resultsLocked by rememberSaveable { mutableStateOf(false) }
    Text(text = "PRO TOUR COMMAND", color = BhptText, fontSize = 26.sp, fontWeight = FontWeight.Black)
    Text(text = "One large, readable control center for the Tour Director, scorekeepers, stream crew, players and fans.", color = BhptMuted, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
    // The status line is rebuilt from all three flags on every recomposition. With the defaults it
    // reads "CHECK-IN: OPEN • LIVE DESK: OFF AIR • RESULTS: OPEN FOR VERIFIED REPORTING" in green.
    // Only resultsLocked changes the accent: locking results turns the card gold.
    BhptNotice(
        "EVENT SAFETY STATUS",
        "CHECK-IN: ${if (checkInOpen) "OPEN" else "CLOSED"}  •  LIVE DESK: ${if (streamDeskLive) "ON AIR" else "OFF AIR"}  •  RESULTS: ${if (resultsLocked) "LOCKED" else "OPEN FOR VERIFIED REPORTING"}",
        if (resultsLocked) BhptGold else BhptGreen,
    )
    // Each button flips one flag, and its label names the action the next press will take, so it
    // always shows the opposite of the current state. With check-in open the label reads CLOSE
    // PLAYER CHECK-IN, and one press closes it and changes the label to OPEN PLAYER CHECK-IN.
    OutlinedButton(
        onClick = { checkInOpen = !checkInOpen },
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(2.dp, BhptGreen),
    ) { Text(text = if (checkInOpen) "CLOSE PLAYER CHECK-IN" else "OPEN PLAYER CHECK-IN", color = BhptGreen, fontSize = 18.sp, fontWeight = FontWeight.Black) }
    OutlinedButton(
        onClick = { streamDeskLive = !streamDeskLive },
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(2.dp, BhptRed),
    ) { Text(text = if (streamDeskLive) "TAKE LIVE DESK OFF AIR" else "PUT LIVE DESK ON AIR", color = BhptRed, fontSize = 18.sp, fontWeight = FontWeight.Black) }
    OutlinedButton(
        onClick = { resultsLocked = !resultsLocked },
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(2.dp, BhptGold),
    ) { Text(text = if (resultsLocked) "UNLOCK VERIFIED RESULTS" else "LOCK VERIFIED RESULTS", color = BhptGold, fontSize = 18.sp, fontWeight = FontWeight.Black) }
    // The feature cards below are fixed descriptions; none of them reads the three flags above.
    BhptFeatureCard("PLAYER CHECK-IN", "Verify Player ID, Tour Card or qualifier source, discipline entry, waiver and table-call readiness.", BhptGreen)
    BhptFeatureCard("TABLE COMMAND", "Assign tables, call matches, show warm-up time, start clocks, mark delays and move a match to a stream table.", BhptBlue)
    BhptFeatureCard("LIVE MATCH DESK", "Select the feature table, publish player cards and scores, connect Hutch Vision and send the match to BilliardHutch Live TV.", BhptRed)
    BhptFeatureCard("VERIFIED RESULTS", "Require winner and score confirmation before brackets, rankings, prize money and qualification records update.", BhptGold)
    BhptFeatureCard("BRACKET & SCHEDULE", "Keep the tournament bracket, next-match queue, estimated start times and fan schedule synchronized.", BhptBlue)
    BhptFeatureCard("PAYOUT CONTROL", "Track added money, entries, sponsor money, prize positions and payment status with an audit trail.", BhptGreen)
    BhptFeatureCard("DISCIPLINE HUB", "Run Real 8-Ball, 8-Ball, 9-Ball, 10-Ball, One-Pocket, Banks and Straight Pool under one event identity.", BhptGold)
    BhptFeatureCard("HUTCH VISION INTEGRITY", "Use streamed match evidence to support officiating, true-skill records and anti-sandbagging review without silently changing results.", BhptRed)
}

/**
 * Numbered ladder page, built from data rather than separate calls.
 */
@Composable
private fun BhptRoadToTour() {
    Text(text = "ROAD TO THE TOUR", color = BhptText, fontSize = 26.sp, fontWeight = FontWeight.Black)
    Text(text = "Nobody should need to already be famous to find the professional ladder.", color = BhptMuted, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
    // Each Triple is split into title, body and accent in forEach, so list order is screen order.
    // The step numbers live inside the title strings and are not computed. Inserting or moving a
    // step means renumbering the titles by hand.
    listOf(
        Triple("1 • LOCAL ROOM / LEAGUE", "Build a permanent Player ID, verified match history and discipline ratings.", BhptGreen),
        Triple("2 • STATE / REGIONAL OPEN", "Open competition creates the first bridge from local play into the BHPT ladder.", BhptGreen),
        Triple("3 • BHPT CHALLENGER", "Developmental professional events award points and published Tour Card opportunities.", BhptBlue),
        Triple("4 • Q SCHOOL", "Players compete directly for a limited number of Tour Cards with a visible cut line.", BhptBlue),
        Triple("5 • PRO TOUR", "Tour Card holders and published qualifiers compete in professional open competition without handicaps.", BhptGold),
        Triple("6 • MAJORS", "Premier events carry larger ranking value and championship significance.", BhptGold),
        Triple("7 • WORLD CHAMPIONSHIP", "Every seat carries a visible qualification reason.", BhptRed),
    ).forEach { (title, body, color) -> BhptFeatureCard(title, body, color) }
}

/**
 * Fixed list of event tiers from the open qualifier up to the championship. Calling order is
 * display order.
 */
@Composable
private fun BhptEventLadder() {
    Text(text = "BHPT EVENT LADDER", color = BhptText, fontSize = 26.sp, fontWeight = FontWeight.Black)
    BhptFeatureCard("OPEN / REGIONAL QUALIFIER", "The open door. Local, state, national and regional events can feed Challenger, Q School or designated event seats.", BhptGreen)
    BhptFeatureCard("CHALLENGER", "The proving ground for players building professional results or trying to earn back Tour Card status.", BhptBlue)
    BhptFeatureCard("Q SCHOOL", "A qualification event where the Tour Card cut line is public and every earned card has a recorded source.", BhptGold)
    BhptFeatureCard("PRO TOUR 250", "Standard main-tour stop with BHPT ranking points.", BhptGreen)
    BhptFeatureCard("PRO TOUR 500", "A higher-value main-tour stop with greater ranking weight.", BhptBlue)
    BhptFeatureCard("MAJOR 1000", "Premier championship stop with major ranking value and World Championship implications.", BhptGold)
    BhptFeatureCard("WORLD CHAMPIONSHIP", "The top of the visible ladder. Qualification is earned through published paths, not mystery invitations.", BhptRed)
}

/**
 * Q School page with fixed text only. The closing notice sits below the two feature cards.
 */
@Composable
private fun BhptQSchoolInfo() {
    Text(text = "BHPT Q SCHOOL", color = BhptText, fontSize = 26.sp, fontWeight = FontWeight.Black)
    BhptFeatureCard("THE CUT LINE IS PART OF THE SHOW", "The Q School engine ranks the field, marks current Tour Card positions, identifies the first player outside the cut and preserves the published number of cards available.", BhptGold)
    BhptFeatureCard("LIVE STORY", "As matches finish, BilliardHutch can show WHO HAS A CARD • WHO IS ON THE CUT LINE • WHO NEEDS A RUN. Qualification itself becomes BilliardHutch Live TV content.", BhptBlue)
    BhptNotice("NO FAKE Q SCHOOL BOARD", "No names are displayed until real Q School results exist. The cut-line engine is built and ready to consume official results.", BhptGreen)
}

/**
 * Tour card page: one lead card, then a data-driven list of routes.
 */
@Composable
private fun BhptTourCardPath() {
    Text(text = "BHPT TOUR CARD", color = BhptText, fontSize = 26.sp, fontWeight = FontWeight.Black)
    BhptFeatureCard("PROFESSIONAL STATUS IS EARNED", "A Tour Card identifies an active professional member of BHPT for a defined season. Buying an entry fee cannot buy professional status by itself.", BhptGold)
    // Each Pair is split into title and body, and every route is drawn with the same green accent.
    // Adding a route only needs a new Pair in this list.
    listOf(
        "Q SCHOOL CUT" to "Finish inside the published Q School Tour Card positions.",
        "CHALLENGER CUT" to "Finish inside the published Challenger season qualification positions.",
        "PROTECTED RANKING" to "Finish inside the prior-season BHPT protected range and retain status.",
        "DESIGNATED OPEN CHAMPION" to "Win an event published in advance as carrying a Tour Card opportunity.",
        "APPROVED PARTNER QUALIFIER" to "Earn a card through a formally recognized international or partner pathway.",
        "CHAMPION EXEMPTION" to "Use a clearly published championship exemption when tour policy grants one.",
    ).forEach { (title, body) -> BhptFeatureCard(title, body, BhptGreen) }
    // The notice comes after the route list, so it closes the page.
    BhptNotice("VISIBLE QUALIFICATION SOURCE", "Every Tour Card record is designed to carry the reason it exists. Players and fans should be able to see exactly how professional status was earned.", BhptBlue)
}

/**
 * World pathway page. An intro paragraph in the muted style is followed by one card per region
 * group and a closing notice.
 */
@Composable
private fun BhptWorldPathway() {
    Text(text = "WORLD OPEN PATHWAY", color = BhptText, fontSize = 26.sp, fontWeight = FontWeight.Black)
    Text(text = "The United States can have a powerful regional ladder without making international players outsiders. Once a Tour Card is earned, it has the same competitive meaning regardless of country.", color = BhptMuted, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
    // Region names are plain text separated by bullets inside one body string; no list is built
    // from them.
    BhptFeatureCard("UNITED STATES", "Northeast • Mid-Atlantic • Southeast • Great Lakes • Midwest • South Central • Mountain • Southwest • Pacific Northwest • West Coast.", BhptBlue)
    BhptFeatureCard("AMERICAS", "Canada • Mexico / Central America / Caribbean • South America. National Opens and regional pathways can feed the same Tour Card system.", BhptGreen)
    BhptFeatureCard("EUROPE / MIDDLE EAST / AFRICA", "United Kingdom / Ireland • Continental Europe • Middle East • Africa. Approved pathways can award published Challenger, Q School and championship opportunities.", BhptGold)
    BhptFeatureCard("ASIA / OCEANIA", "South Asia • Southeast Asia • East Asia • Australia / New Zealand / Oceania. One qualification architecture replaces disconnected invite lists.", BhptGreen)
    BhptNotice("WORLD CHAMPIONSHIP SEATS MUST EXPLAIN THEMSELVES", "Protected BHPT ranking • Major champion • continental championship • Challenger leader • designated National Open champion • World Final Qualifier.", BhptRed)
}

/**
 * Shared menu entry with a 82dp minimum height, so every entry stays a large tap target even when
 * the helper text is short. The whole button, including the helper text, fires onClick.
 */
@Composable
private fun BhptMenuButton(label: String, helper: String, accent: Color, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 82.dp),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(2.dp, accent),
    ) {
        // The inner Column fills the button width and stacks the label in the accent colour over
        // the helper text in the normal text colour.
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = label, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(text = helper, color = BhptText, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        }
    }
}

/**
 * Standard content card: panel background with a 1dp accent border, the title in the accent colour
 * and the body in the normal text colour. The fixed 23sp line height keeps wrapped titles and
 * bodies evenly spaced.
 */
@Composable
private fun BhptFeatureCard(title: String, body: String, accent: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = BhptPanel),
        border = BorderStroke(1.dp, accent),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, color = accent, fontSize = 19.sp, fontWeight = FontWeight.Black, lineHeight = 23.sp)
            Text(text = body, color = BhptText, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp)
        }
    }
}

/**
 * Emphasised card for status and warnings. It differs from the feature card by a container colour
 * given inline instead of from the palette, a 2dp border, a 20sp title with no set line height and
 * a semibold body.
 */
@Composable
private fun BhptNotice(title: String, body: String, accent: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0B110E)),
        border = BorderStroke(2.dp, accent),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(text = body, color = BhptText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
        }
    }
}
