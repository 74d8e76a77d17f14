/*
 * Builds a Compose screen for browsing a demo snapshot of players and teams, with a mode switch
 * between players and teams and a free-text filter. The top composable keeps the mode, the query
 * and the selected team id in saveable state. Every time its body runs, it searches the current
 * mode and shows a result count, then either cards or an empty state. In team mode, at most one
 * team's roster is expanded at a time, and changing the mode or the query collapses it. The
 * private helpers share one surface wrapper and the colour palette defined at the end.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GlobalPlayerTeamCenterContent(onBack: () -> Unit) {
    // remember keeps this snapshot across recompositions. Unlike the rememberSaveable values
    // below, it is rebuilt whenever the composition itself is recreated, such as after a
    // configuration change.
    val snapshot = remember { GlobalPlayerTeamDirectory.demoSnapshot() }
    var modeName by rememberSaveable { mutableStateOf(DirectoryMode.PLAYERS.name) }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no roster is expanded. Because this is a single id rather than a set, opening one
    // team's roster closes any other.
    var selectedTeamId by rememberSaveable { mutableStateOf<String?>(null) }
    val mode = DirectoryMode.valueOf(modeName)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DirectoryHeader(onBack)
        DirectoryScaleContract()
        BilliardHutchCloudPanel()
        // The selection is cleared on every mode tap, including a tap on the mode already shown.
        // This way a team id never carries over into player mode, or back into a fresh team list.
        DirectoryModeSelector(mode) {
            modeName = it.name
            selectedTeamId = null
        }

        // Each keystroke also clears the selection, because the expanded team may no longer be in
        // the filtered results.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                selectedTeamId = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    when (mode) {
                        DirectoryMode.PLAYERS ->
                            "SEARCH PLAYER NAME, ID OR LOCATION"
                        DirectoryMode.TEAMS ->
                            "SEARCH TEAM, LEAGUE OR LOCATION"
                    },
                    fontSize = 8.sp,
                )
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = DirectoryText,
                unfocusedTextColor = DirectoryText,
                focusedBorderColor = DirectoryGreen,
                unfocusedBorderColor = DirectoryBorder,
                cursorColor = DirectoryGreen,
                focusedLabelColor = DirectoryGreen,
                unfocusedLabelColor = DirectoryMuted,
            ),
            singleLine = true,
        )

        // The search is called directly in composition with no remember or derivedStateOf. Every
        // recomposition, including each change to query, filters the whole snapshot again.
        when (mode) {
            DirectoryMode.PLAYERS -> {
                // The page carries both the items to render and totalMatches. The status row shows
                // both numbers, since the page may hold fewer items than matched.
                val page = GlobalPlayerTeamDirectory.searchPlayers(
                    players = snapshot.players,
                    query = query,
                )
                DirectoryResultStatus(
                    shown = page.items.size,
                    total = page.totalMatches,
                    noun = "PLAYERS",
                )

                // The empty message appears only when the page has no items. The status row above
                // still shows the total, which will be 0 in the usual case.
                if (page.items.isEmpty()) {
                    DirectoryEmptyState("NO VERIFIED PLAYER MATCHES")
                } else {
                    page.items.forEach { player ->
                        GlobalPlayerCard(player)
                    }
                }
            }

            DirectoryMode.TEAMS -> {
                val page = GlobalPlayerTeamDirectory.searchTeams(
                    teams = snapshot.teams,
                    organizations = snapshot.organizations,
                    query = query,
                )
                DirectoryResultStatus(
                    shown = page.items.size,
                    total = page.totalMatches,
                    noun = "TEAMS",
                )

                if (page.items.isEmpty()) {
                    DirectoryEmptyState("NO TEAM MATCHES")
                } else {
                    // The organization is found by a linear scan for each team. If no
                    // organizationId matches, it stays null, and GlobalTeamCard then shows the
                    // team's divisionName instead.
                    page.items.forEach { team ->
                        val organization = snapshot.organizations
                            .firstOrNull { value ->
                                value.organizationId == team.organizationId
                            }

                        // Readiness is computed once per team and passed to both the team card and
                        // the roster card, so their border colours and labels always agree.
                        val readiness = GlobalPlayerTeamDirectory.readiness(
                            team = team,
                            players = snapshot.players,
                        )

                        GlobalTeamCard(
                            team = team,
                            organization = organization,
                            readiness = readiness,
                            rosterOpen = selectedTeamId == team.teamId,
                            onToggleRoster = {
                                selectedTeamId =
                                    if (selectedTeamId == team.teamId) {
                                        null
                                    } else {
                                        team.teamId
                                    }
                            },
                        )

                        // The roster card is emitted inside the loop, right after its own team
                        // card, so it appears directly beneath that team in list order.
                        if (selectedTeamId == team.teamId) {
                            GlobalRosterCard(
                                team = team,
                                players = GlobalPlayerTeamDirectory.roster(
                                    team = team,
                                    players = snapshot.players,
                                ),
                                readiness = readiness,
                            )
                        }
                    }
                }
            }
        }

        // The notice is the last child of the column in both modes and does not depend on the
        // query or the results.
        DirectorySyncNotice()
    }
}

/**
 * The back button only calls the caller's onBack. The title column takes the row's remaining width
 * through weight(1f), so the button keeps its natural width.
 */
@Composable
private fun DirectoryHeader(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.height(42.dp),
            border = BorderStroke(1.dp, DirectoryBorder),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = DirectoryText,
            ),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                horizontal = 12.dp,
            ),
        ) {
            Text("BACK", fontWeight = FontWeight.Black)
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "BILLIARDHUTCH GLOBAL",
                color = DirectoryGreen,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            Text(
                text = "PLAYER & TEAM CENTER",
                color = DirectoryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 22.sp,
            )
        }
    }
}

/**
 * Shows four equal-width metric tiles in a single panel.
 */
@Composable
private fun DirectoryScaleContract() {
    DirectorySurface {
        // A new GlobalLeagueProductionScale is constructed on each recomposition, and only
        // leaderboardSnapshotMinutes is read from it. A value of 5 renders as "5M".
        val scale = GlobalLeagueProductionScale()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The first three values are literal strings and are not read from the snapshot or the
            // scale object. Only the fourth tile is derived.
            DirectoryMetric("250M+", "PLAYERS", Modifier.weight(1f))
            DirectoryMetric("500K+", "TEAMS", Modifier.weight(1f))
            DirectoryMetric("34", "PAGE", Modifier.weight(1f))
            DirectoryMetric(
                "${scale.leaderboardSnapshotMinutes}M",
                "UPDI",
                Modifier.weight(1f),
            )
        }
    }
}

/**
 * Stacks a large green value over a small muted label, both centred. The caller supplies the
 * modifier, which is how the tiles get their equal weight in the row.
 */
@Composable
private fun DirectoryMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = DirectoryRaised,
        border = BorderStroke(1.dp, DirectoryBorder),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = value,
                color = DirectoryGreen,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                text = label,
                color = DirectoryMuted,
                fontSize = 6.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws one button per DirectoryMode entry, in declaration order, each taking an equal share of
 * the width.
 */
@Composable
private fun DirectoryModeSelector(
    mode: DirectoryMode,
    onSelect: (DirectoryMode) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DirectoryPanel, RoundedCornerShape(10.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The selected entry is filled green with black text, and the others are transparent with
        // muted text. Tapping any button, selected or not, reports that entry to onSelect.
        DirectoryMode.entries.forEach { value ->
            val selected = value == mode
            Button(
                onClick = { onSelect(value) },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                shape = RoundedCornerShape(7.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor =
                    if (selected) DirectoryGreen else Color.Transparent,
                    contentColor =
                    if (selected) Color.Black else DirectoryMuted,
                ),
            ) {
                Text(
                    text = value.name,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * Places the total match count on the left and the shown count on the right. For example, shown 34
 * of total 120 renders "120 PLAYERS FOUND" and "SHOWING 34 • CURSOR PAGED".
 */
@Composable
private fun DirectoryResultStatus(
    shown: Int,
    total: Int,
    noun: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "$total $noun FOUND",
            color = DirectoryGreen,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "SHOWING $shown • CURSOR PAGED",
            color = DirectoryMuted,
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Lays out a header row with name, id and location beside a verification badge, then a row of
 * three equal mini fields.
 */
@Composable
private fun GlobalPlayerCard(player: GlobalLeaguePlayer) {
    DirectorySurface {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = player.displayName,
                    color = DirectoryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = player.playerId,
                    color = DirectoryBlue,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = player.locationLabel,
                    color = DirectoryMuted,
                    fontSize = 9.sp,
                )
            }
            // Only IdentityVerification.VERIFIED produces the green "IDENTITY VERIFIED" badge.
            // Every other value shows a gold "REVIEW".
            DirectoryBadge(
                text =
                if (
                    player.identityVerification ==
                    IdentityVerification.VERIFIED
                ) {
                    "IDENTITY VERIFIED"
                } else {
                    "REVIEW"
                },
                color =
                if (
                    player.identityVerification ==
                    IdentityVerification.VERIFIED
                ) {
                    DirectoryGreen
                } else {
                    DirectoryGold
                },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            DirectoryMiniField(
                label = "RATING",
                value = player.rating.toString(),
                modifier = Modifier.weight(1f),
            )
            // Any eligibility other than PlayerEligibility.ELIGIBLE is shown as "REVIEW".
            DirectoryMiniField(
                label = "STATUS",
                value =
                if (player.eligibility == PlayerEligibility.ELIGIBLE) {
                    "ELIGIBLE"
                } else {
                    "REVIEW"
                },
                modifier = Modifier.weight(1f),
            )
            // "CAPTAIN" is shown whenever roles contains CAPTAIN, whatever other roles the player
            // holds. Otherwise the field reads "PLAYER".
            DirectoryMiniField(
                label = "ROLE",
                value =
                if (player.roles.contains(GlobalPlayerRole.CAPTAIN)) {
                    "CAPTAIN"
                } else {
                    "PLAYER"
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The card's border turns green only when readiness.ready is true. The roster button does nothing
 * itself beyond calling onToggleRoster, and its label follows the rosterOpen value the parent
 * passes in.
 */
@Composable
private fun GlobalTeamCard(
    team: GlobalLeagueTeam,
    organization: GlobalLeagueOrganization?,
    readiness: TeamReadiness,
    rosterOpen: Boolean,
    onToggleRoster: () -> Unit,
) {
    DirectorySurface(
        borderColor =
        if (readiness.ready) DirectoryGreen else DirectoryBorder,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = team.name,
                    color = DirectoryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = team.teamId,
                    color = DirectoryBlue,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A locked roster shows a gold "ROSTER LOCKED" badge, and an unlocked one a green
            // "ROSTER OPEN" badge.
            DirectoryBadge(
                text = if (team.rosterLocked) "ROSTER LOCKED" else "ROSTER OPEN",
                color = if (team.rosterLocked) DirectoryGold else DirectoryGreen,
            )
        }

        // When no organization was matched, the division name is shown in the same gold style.
        Text(
            text = organization?.name ?: team.divisionName,
            color = DirectoryGold,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "${team.city} • ${team.countryCode} • ${team.homeVenue}",
            color = DirectoryMuted,
            fontSize = 9.sp,
        )
        // The label text comes from readiness. Its colour is green when ready and gold otherwise,
        // matching the card border.
        Text(
            text = readiness.label,
            color = if (readiness.ready) DirectoryGreen else DirectoryGold,
            fontSize = 8.sp,
            fontWeight = FontWeight.Black,
        )

        OutlinedButton(
            onClick = onToggleRoster,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, DirectoryGreen),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = DirectoryGreen,
            ),
        ) {
            Text(
                text =
                if (rosterOpen) "HIDE ROSTER" else "VIEW VERIFIED ROSTER",
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Lists the players returned for the team, followed by any readiness issues. The background is a
 * fixed darker green than the default panel, so the roster stands apart from the team card above
 * it.
 */
@Composable
private fun GlobalRosterCard(
    team: GlobalLeagueTeam,
    players: List<GlobalLeaguePlayer>,
    readiness: TeamReadiness,
) {
    DirectorySurface(
        backgroundColor = Color(0xFF102519),
        borderColor =
        if (readiness.ready) DirectoryGreen else DirectoryGold,
    ) {
        Text(
            text = "${team.name} • VERIFIED ROSTER",
            color = DirectoryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
        )

        // Rows are numbered from 1 through index + 1, in the order the players list arrives.
        players.forEachIndexed { index, player ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DirectoryRaised, RoundedCornerShape(7.dp))
                    .padding(horizontal = 9.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "${index + 1}. ${player.displayName}",
                        color = DirectoryText,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        text = player.playerId,
                        color = DirectoryMuted,
                        fontSize = 7.sp,
                    )
                }
                // The captain is found by comparing ids with team.captainPlayerId, not by the
                // player's roles. Every other row is labelled "ELIGIBLE", and the player's
                // eligibility field is not read here.
                val captain = player.playerId == team.captainPlayerId
                Text(
                    text = if (captain) "CAPTAIN" else "ELIGIBLE",
                    color = if (captain) DirectoryGold else DirectoryGreen,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }

        // Each issue string is drawn as its own bulleted line in the danger colour, after all
        // player rows.
        if (readiness.issues.isNotEmpty()) {
            readiness.issues.forEach { issue ->
                Text(
                    text = "• $issue",
                    color = DirectoryDanger,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Shows a small label above a green value, centred. Horizontal padding is zero so the text keeps
 * the full width of a narrow tile.
 */
@Composable
private fun DirectoryMiniField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(7.dp),
        color = DirectoryRaised,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = 0.dp,
                vertical = 7.dp,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = DirectoryMuted,
                fontSize = 6.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = value,
                color = DirectoryGreen,
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which makes a pill. The fill is the given
 * colour at 12% alpha, the border at 70%, and the text at full colour.
 */
@Composable
private fun DirectoryBadge(
    text: String,
    color: Color,
) {
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.7f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 5.dp,
            ),
            color = color,
            fontSize = 6.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows a single centred gold message inside the standard surface, filling the width.
 */
@Composable
private fun DirectoryEmptyState(message: String) {
    DirectorySurface {
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            color = DirectoryGold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Static blue-tinted panel. Its text is fixed and depends on no state.
 */
@Composable
private fun DirectorySyncNotice() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(9.dp),
        color = DirectoryBlue.copy(alpha = 0.08f),
        border = BorderStroke(
            1.dp,
            DirectoryBlue.copy(alpha = 0.55f),
        ),
    ) {
        Text(
            text =
            "Directory search reads compact verified profiles. Search, scoring, " +
                "payments, streaming and challenge events use BilliardHutch Cloud. " +
                "Billiard Pal music and overlays always run locally.",
            modifier = Modifier.padding(9.dp),
            color = DirectoryBlue,
            fontSize = 8.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 10.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shared card wrapper used by most sections. Because content has a ColumnScope receiver, callers
 * can use Column modifiers such as weight. Children are padded by 12.dp and spaced 9.dp apart, and
 * both colours default to the panel palette.
 */
@Composable
private fun DirectorySurface(
    backgroundColor: Color = DirectoryPanel,
    borderColor: Color = DirectoryBorder,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(11.dp),
        color = backgroundColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            content = content,
        )
    }
}

/**
 * This palette is private to the file and shared by every composable in it. Changing a value here
 * restyles all cards, badges and text that use it.
 */
private val DirectoryPanel = Color(0xFF0D1711)
private val DirectoryRaised = Color(0xFF132019)
private val DirectoryBorder = Color(0xFF294333)
private val DirectoryGreen = Color(0xFF4ED875)
private val DirectoryGold = Color(0xFFF2C84A)
private val DirectoryBlue = Color(0xFF68A0FF)
private val DirectoryText = Color(0xFFF5F8F6)
private val DirectoryMuted = Color(0xFFA6B3AA)
private val DirectoryDanger = Color(0xFFFF6B6B)
