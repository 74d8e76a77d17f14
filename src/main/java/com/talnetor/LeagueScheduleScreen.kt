/*
 * Draws a league season schedule screen from a schedule that LeagueSeasonContent generates once
 * and keeps for the life of the composition. LeagueSeasonContent owns the only state, which is the
 * selected week number and the my-team filter flag. It passes plain values and callbacks down to
 * the private composables, which only draw. Schedule data flows down into the header metrics, the
 * conflict card, the week's match cards, the bye notice and the team summary, while taps flow back
 * up through lambdas that change state and trigger recomposition. The team id "runouts" is written
 * separately into the filter, the featured check and the summary, so all of them must name the
 * same team.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by every composable here: SchedulePanel fills cards, ScheduleRaised fills metric
 * tiles, ScheduleBorder outlines unselected elements, and the rest color text by role.
 */
private val SchedulePanel = Color(0xFF0D1711)
private val ScheduleRaised = Color(0xFF132019)
private val ScheduleBorder = Color(0xFF294333)
private val ScheduleGreen = Color(0xFF4ED875)
private val ScheduleGold = Color(0xFFF2C84A)
private val ScheduleBlue = Color(0xFF68A0FF)
private val ScheduleText = Color(0xFFF5F8F6)
private val ScheduleMuted = Color(0xFFA6B3AA)

/**
 * Season schedule center.
 *
 * The schedule is generated locally from the demo teams.
 */
@Composable
fun LeagueSeasonContent() {
    // remember keeps the generated schedule across recompositions but not across activity
    // recreation, so after a configuration change the schedule is generated again while the saved
    // week number below is restored against it.
    val schedule = remember {
        LeagueScheduleEngine.generateDoubleRoundRobin(LeagueScheduleEngine.demoTeams())
    }
    // rememberSaveable keeps the week number and filter flag through configuration changes; weeks
    // start at 1 here, matching the navigator's lower bound.
    var selectedWeekNumber by rememberSaveable { mutableStateOf(1) }
    var myTeamOnly by rememberSaveable { mutableStateOf(false) }

    // first throws NoSuchElementException when no week carries the selected number, so this relies
    // on week numbers covering 1 through weeks.size, the same range WeekNavigator allows.
    val selectedWeek = schedule.weeks.first { it.number == selectedWeekNumber }
    // With the filter on, only matches where "runouts" is the home or away id remain; a week with
    // no such fixture yields an empty list, which shows the notice below instead of match cards.
    val displayedMatches = if (myTeamOnly) {
        selectedWeek.matches.filter { match ->
            match.homeTeamId == "runouts" ||
                match.awayTeamId == "runouts"
        }
    } else {
        selectedWeek.matches
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SeasonHeader(schedule)
        SeasonStatusCard(schedule)

        // The callbacks step the number without clamping; it stays within 1..totalWeeks only
        // because WeekNavigator disables its buttons at either end.
        WeekNavigator(
            weekNumber = selectedWeekNumber,
            totalWeeks = schedule.weeks.size,
            onPrevious = { selectedWeekNumber -= 1 },
            onNext = { selectedWeekNumber += 1 }
        )

        ScheduleFilter(
            myTeamOnly = myTeamOnly,
            onChange = { myTeamOnly = it }
        )

        if (displayedMatches.isEmpty()) {
            ScheduleSurface {
                Text(
                    text = "No Runouts fixture exists in this week.",
                    color = ScheduleGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            // matchNumber is the position in the displayed list, not in the full week: if the
            // Runouts play the third match of a week, the filtered view labels that card MATCH 1.
            // featured repeats the filter's test so the team's card is highlighted in both views.
            displayedMatches.forEachIndexed { index, match ->
                SeasonMatchCard(
                    match = match,
                    featured = match.homeTeamId == "runouts" ||
                        match.awayTeamId == "runouts",
                    matchNumber = index + 1
                )
            }
        }

        // The bye notice is drawn only when the week names a bye team, and it appears whether or
        // not the filter is on.
        selectedWeek.byeTeamName?.let { byeTeamName ->
            ScheduleSurface {
                Text(
                    text = "BYE • $byeTeamName",
                    color = ScheduleGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // The summary reads the whole schedule rather than the selected week, so it shows the same
        // figures on every week.
        MyTeamSeasonSummary(schedule)
    }
}

/**
 * Static titles sit above three equal-width metric tiles; matchCount is read from the schedule
 * object rather than summed from the weeks here.
 */
@Composable
private fun SeasonHeader(schedule: LeagueSeasonSchedule) {
    ScheduleSurface {
        Text(
            text = "BILLIARDHUTCH LEAGUE OPERATIONS",
            color = ScheduleGreen,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
        Text(
            text = "SEASON SCHEDULE CENTER",
            color = ScheduleText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "AUTOMATIC DOUBLE ROUND ROBIN",
            color = ScheduleGold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "Every team plays every opponent once at home and once away. Venue and table conflicts are checked before publication.",
            color = ScheduleMuted,
            fontSize = 10.sp,
            lineHeight = 15.sp
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            SeasonMetric(
                value = schedule.teams.size.toString(),
                label = "TEAMS",
                modifier = Modifier.weight(1f)
            )
            SeasonMetric(
                value = schedule.weeks.size.toString(),
                label = "WEEKS",
                modifier = Modifier.weight(1f)
            )
            SeasonMetric(
                value = schedule.matchCount.toString(),
                label = "MATCHES",
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Value is drawn over label, centered; the caller passes the weight in through modifier so the
 * three tiles share the row evenly.
 */
@Composable
private fun SeasonMetric(value: String, label: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = ScheduleRaised,
        border = BorderStroke(1.dp, ScheduleBorder)
    ) {
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                color = ScheduleGreen,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = label,
                color = ScheduleMuted,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * clear alone drives every color and text on this card, choosing passing or flagged styles from
 * whether the conflicts list is empty; the flagged texts show the list size, so three conflicts
 * give "3 FLAGS".
 */
@Composable
private fun SeasonStatusCard(schedule: LeagueSeasonSchedule) {
    val clear = schedule.conflicts.isEmpty()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = if (clear) Color(0xFF0D2415) else Color(0xFF2B1111),
        border = BorderStroke(1.dp, if (clear) ScheduleGreen else Color(0xFFFF6B6B))
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (clear) "SEASON CONFLICT CHECK PASSED" else "DIRECTOR REVIEW REQUIRED",
                    color = if (clear) ScheduleGreen else Color(0xFFFF6B6B),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = if (clear) "No team, venue, table or time collisions found." else "${schedule.conflicts.size} scheduling conflicts found.",
                    color = ScheduleText,
                    fontSize = 9.sp
                )
            }
            Text(
                text = if (clear) "0 CONFLICTS" else "${schedule.conflicts.size} FLAGS",
                color = if (clear) ScheduleGreen else Color(0xFFFF6B6B),
                fontSize = 9.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Previous is enabled only above week 1 and Next only below totalWeeks, which is what keeps the
 * caller's unclamped counter in range.
 */
@Composable
private fun WeekNavigator(
    weekNumber: Int,
    totalWeeks: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = onPrevious,
            modifier = Modifier.height(44.dp),
            enabled = weekNumber > 1,
            border = BorderStroke(1.dp, ScheduleBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ScheduleText)
        ) {
            Text(
                text = "‹",
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
        }

        Surface(
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            shape = RoundedCornerShape(9.dp),
            color = SchedulePanel,
            border = BorderStroke(1.dp, ScheduleBorder)
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "WEEK $weekNumber OF $totalWeeks",
                    color = ScheduleText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = when (weekNumber) {
                        1 -> "OPENING NIGHT"
                        totalWeeks -> "FINALE"
                        else -> "REGULAR SEASON"
                    },
                    color = ScheduleGreen,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        OutlinedButton(
            onClick = onNext,
            modifier = Modifier.height(44.dp),
            enabled = weekNumber < totalWeeks,
            border = BorderStroke(1.dp, ScheduleBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ScheduleText)
        ) {
            Text(
                text = "›",
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Both buttons mirror one flag, so exactly one is shown as selected; tapping the already selected
 * button sends the current value again, which leaves the state unchanged.
 */
@Composable
private fun ScheduleFilter(
    myTeamOnly: Boolean,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        ScheduleFilterButton(
            label = "ALL MATCHES",
            selected = !myTeamOnly,
            onClick = { onChange(false) },
            modifier = Modifier.weight(1f)
        )
        ScheduleFilterButton(
            label = "MY TEAM",
            selected = myTeamOnly,
            onClick = { onChange(true) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Selection swaps the fill, text color and border together; the caller's modifier is extended with
 * a fixed height, so a weight passed in is kept.
 */
@Composable
private fun ScheduleFilterButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) ScheduleGreen else SchedulePanel,
            contentColor = if (selected) Color.Black else ScheduleMuted
        ),
        border = BorderStroke(1.dp, if (selected) ScheduleGreen else ScheduleBorder)
    ) {
        Text(
            text = label,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * featured switches the card background, the border and the header color, and adds the MY TEAM
 * tag; the home team is placed on the left and the away team on the right.
 */
@Composable
private fun SeasonMatchCard(
    match: LeagueSeasonMatch,
    featured: Boolean,
    matchNumber: Int
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = if (featured) Color(0xFF102519) else SchedulePanel,
        border = BorderStroke(1.dp, if (featured) ScheduleGreen else ScheduleBorder)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "MATCH $matchNumber  •  ${match.startTime}",
                    color = if (featured) ScheduleGreen else ScheduleBlue,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
                if (featured) {
                    Text(
                        text = "MY TEAM",
                        color = ScheduleGold,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TeamBlock(
                    teamName = match.homeTeamName,
                    location = "HOME",
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "VS",
                    color = ScheduleGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
                TeamBlock(
                    teamName = match.awayTeamName,
                    location = "AWAY",
                    modifier = Modifier.weight(1f),
                    alignEnd = true
                )
            }

            HorizontalDivider(color = ScheduleBorder)

            // Venue and tables are inserted through their string forms into one centered line
            // below the divider.
            Text(
                text = "${match.venue}  •  ${match.tables}",
                modifier = Modifier.fillMaxWidth(),
                color = ScheduleMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The name Text fills the width so that textAlign controls where wrapped long names sit, while the
 * column alignment places the shorter location label; alignEnd mirrors both for the away side.
 */
@Composable
private fun TeamBlock(
    teamName: String,
    location: String,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = false
) {
    Column(
        modifier = modifier,
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start
    ) {
        Text(
            text = teamName,
            modifier = Modifier.fillMaxWidth(),
            color = ScheduleText,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            textAlign = if (alignEnd) TextAlign.End else TextAlign.Start
        )
        Text(
            text = location,
            color = ScheduleMuted,
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * teamSchedule runs again on every recomposition of this composable, because its result is not
 * remembered.
 */
@Composable
private fun MyTeamSeasonSummary(schedule: LeagueSeasonSchedule) {
    val matches = LeagueScheduleEngine.teamSchedule(
        schedule = schedule,
        teamId = "runouts"
    )
    val homeMatches = matches.count { it.homeTeamId == "runouts" }
    // Every match that is not a home match counts as away, so the two counts always add up to the
    // total; for example, 4 matches with 2 at home give 2 away.
    val awayMatches = matches.size - homeMatches

    ScheduleSurface {
        Text(
            text = "THE RUNOUTS • SEASON ROUTE",
            color = ScheduleGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "$homeMatches HOME  •  $awayMatches AWAY  •  ${matches.size} TOTAL MATCHES",
            color = ScheduleGreen,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "Every opponent appears twice with the home venue automatically reversed for the return match.",
            color = ScheduleMuted,
            fontSize = 9.sp,
            lineHeight = 14.sp
        )
    }
}

/**
 * Shared card frame used by the header, the empty-week notice, the bye notice and the summary.
 * content is a plain composable lambda, so its children are stacked in the column with 7 dp
 * spacing but cannot use ColumnScope modifiers.
 */
@Composable
private fun ScheduleSurface(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = SchedulePanel,
        border = BorderStroke(1.dp, ScheduleBorder)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            content = { content() }
        )
    }
}
