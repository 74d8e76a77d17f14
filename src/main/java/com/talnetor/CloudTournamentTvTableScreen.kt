/*
 * Lets an operator pick a live tournament and then a READY or LIVE match, and hands that match's
 * stream link to onGoLive. Two repositories push state through observer callbacks. Each
 * subscription is opened in a DisposableEffect and closed through the stop function it returns.
 * The directory listing is observed for as long as the screen is shown. A single tournament is
 * observed only while selectedTournamentId is non-null, and that same id decides whether the
 * tournament list or the match list is drawn. Back navigation first returns from the match list to
 * the tournament list, and only then calls onBack.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

@Composable
fun CloudTournamentTvTableScreen(
    onBack: () -> Unit,
    onGoLive: (BilliardHutchLiveMatchLink) -> Unit
) {
    // Created once per composition by remember without keys. The same instance is reused on every
    // recomposition, and it serves as the DisposableEffect key below, so recreating it would tear
    // down and reopen the subscription.
    val directoryRepository = remember {
        CloudTournamentMatchControlRepository()
    }

    val tournamentRepository = remember { CloudTournamentRepository() }

    // Holds the latest snapshot pushed by observeDirectedTournaments. It is plain remember state,
    // so after activity recreation it starts again from the default value until the first callback
    // arrives.
    var directoryState by remember {
        mutableStateOf(CloudDirectedTournamentState())
    }

    // This is the only saveable piece of state, so the chosen tournament survives configuration
    // changes. tournamentState is not saved, so after a restore the effect at 70 runs again with
    // the restored id and reloads the tournament from the repository.
    var selectedTournamentId by rememberSaveable {
        mutableStateOf<String?>(null)
    }

    // Starts with loading = false because no tournament is selected at first. It is replaced
    // wholesale by each observer callback and by the resets below.
    var tournamentState by remember {
        mutableStateOf(CloudTournamentState(loading = false))
    }

    // The returned stop function is captured and called when the screen leaves composition.
    // Without that call the callback would keep writing into state that is no longer displayed.
    DisposableEffect(directoryRepository) {
        val stop = directoryRepository.observeDirectedTournaments {
            directoryState = it
        }

        onDispose { stop() }
    }

    // Keyed on selectedTournamentId, so picking another tournament disposes the previous observer
    // (calling its stop) before opening a new one. At most one tournament subscription is active
    // at a time.
    DisposableEffect(tournamentRepository, selectedTournamentId) {
        // Copied into a local val because a delegated var cannot be smart-cast to non-null.
        val tournamentId = selectedTournamentId

        if (tournamentId == null) {
            tournamentState = CloudTournamentState(loading = false)
            // DisposableEffect must end with an onDispose, so an empty one is returned when there
            // is nothing to stop.
            onDispose {}
        } else {
            // Replaces the previous tournament's snapshot before the first callback arrives. This
            // keeps the old tournament's matches from appearing under the new selection.
            tournamentState = CloudTournamentState(loading = true)

            val stop = tournamentRepository.observeTournament(tournamentId) {
                tournamentState = it
            }

            onDispose { stop() }
        }
    }

    // Always enabled, so it captures every system back press. With a tournament selected it only
    // clears the selection; clearing the id also re-runs the effect at 70, which disposes the
    // tournament observer.
    BackHandler {
        if (selectedTournamentId != null) {
            selectedTournamentId = null
            tournamentState = CloudTournamentState(loading = false)
        } else {
            onBack()
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = TvTableBackground
    ) {
        // The whole column scrolls as one block, so every tournament button or match card is
        // composed at once rather than lazily.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "TV TABLE • STREAM MATCH",
                color = TvTableText,
                fontSize = 29.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = "TOURNAMENT V1 • ONE OFFICIAL TWITCH TABLE",
                color = TvTableRed,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = "Choose the live tournament and the match you are putting on the TV table. BilliardHutch carries the official Match ID, player BHL IDs, race, venue and table into STREAM TO TWITCH automatically.",
                color = TvTableMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp
            )

            // The null check on the saved id picks between the tournament picker and the match
            // list for the chosen tournament.
            if (selectedTournamentId == null) {
                directoryState.errorMessage?.let { message ->
                    Text(
                        text = message,
                        color = TvTableGold,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Requiring !loading keeps the empty-state text hidden while the first directory
                // snapshot is still in flight.
                if (
                    directoryState.tournaments.isEmpty() &&
                    !directoryState.loading
                ) {
                    Text(
                        text = "NO LIVE TOURNAMENT YET • Finish check-in and launch the event first.",
                        color = TvTableGold,
                        fontWeight = FontWeight.Black
                    )
                }

                // Tapping a tournament only sets the id. The effect at 70 reacts to that change
                // and starts observing the tournament.
                directoryState.tournaments.forEach { tournament ->
                    OutlinedButton(
                        onClick = {
                            selectedTournamentId = tournament.tournamentId
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp),
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(
                            1.5.dp,
                            TvTableGreen
                        )
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = tournament.name,
                                color = TvTableText,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Black
                            )

                            Text(
                                text = "${tournament.venue} • LIVE",
                                color = TvTableGreen,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            } else {
                // A snapshot with no tournament shows the loading text, whether it is the loading
                // placeholder set at 77 or a callback that carried no tournament.
                val tournament = tournamentState.tournament

                if (tournament == null) {
                    Text(
                        text = "LOADING TOURNAMENT MATCHES…",
                        color = TvTableMuted
                    )
                } else {
                    Text(
                        text = tournament.name,
                        color = TvTableGreen,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black
                    )

                    // Live matches first, then by table name and match id.
                    val streamableMatches = tournamentState.matches
                        .filter { match ->
                            match.status in setOf(
                                CloudTournamentMatchStatus.READY,
                                CloudTournamentMatchStatus.LIVE
                            )
                        }
                        .sortedWith(
                            compareBy<CloudTournamentMatch> { match ->
                                if (match.status == CloudTournamentMatchStatus.LIVE) 0 else 1
                            }
                                .thenBy { match -> match.tableName }
                                .thenBy { match -> match.matchId }
                        )

                    // Only READY and LIVE matches survive the filter, so this appears when the
                    // tournament has no matches or when every match is in some other status.
                    if (streamableMatches.isEmpty()) {
                        Text(
                            text = "NO READY MATCH IS ASSIGNED TO A TABLE YET.",
                            color = TvTableGold,
                            fontWeight = FontWeight.Black
                        )
                    }

                    // For example, a READY match on "Table 1" and a LIVE match on "Table 3" are
                    // ordered LIVE first, because its key is 0 against 1. Within the same status,
                    // "Table 10" sorts before "Table 2" because table names compare as strings.
                    // The link is rebuilt on every recomposition, and a null result drives the
                    // border colour, the blocked notice and the disabled button together.
                    streamableMatches.forEach { match ->
                        val link = TournamentTvTableLinkContract.build(
                            tournament = tournament,
                            entrants = tournamentState.entrants,
                            match = match
                        )

                        // A green border marks a match whose link could be built; a match without
                        // a link gets the neutral border.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = TvTablePanel),
                            border = BorderStroke(
                                1.5.dp,
                                if (link != null) TvTableGreen else TvTableBorder
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Shows the raw enum constant name as the status label, and
                                // colours LIVE red and READY green.
                                Text(
                                    text = "${match.tableName.uppercase()} • ${match.status.name}",
                                    color = if (match.status == CloudTournamentMatchStatus.LIVE) {
                                        TvTableRed
                                    } else {
                                        TvTableGreen
                                    },
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Black
                                )

                                Text(
                                    text = "${match.playerOneName}  vs  ${match.playerTwoName}",
                                    color = TvTableText,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Black,
                                    lineHeight = 27.sp
                                )

                                Text(
                                    text = "${match.roundLabel} • Race to ${match.raceTo} • ${match.matchId}",
                                    color = TvTableMuted,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )

                                // Shown only when build returned null, and it appears directly
                                // above the disabled button.
                                if (link == null) {
                                    Text(
                                        text = "STREAM BLOCKED • BOTH PERMANENT BHL PLAYER IDS AND A TABLE ASSIGNMENT ARE REQUIRED",
                                        color = TvTableGold,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Black,
                                        lineHeight = 18.sp
                                    )
                                }

                                // The button is disabled when link is null, and link?.let also
                                // skips onGoLive in that case. Either guard alone would stop a
                                // null link from being passed on.
                                Button(
                                    onClick = {
                                        link?.let(onGoLive)
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 66.dp),
                                    enabled = link != null,
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = TvTableRed,
                                        contentColor = Color.White
                                    )
                                ) {
                                    Text(
                                        "OPEN DRAFT ON TV TABLE",
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                        }
                    }
                }

                // Performs the same reset as the back handler. Clearing tournamentState here as
                // well drops the old snapshot straight away, without waiting for the effect to
                // re-run.
                OutlinedButton(
                    onClick = {
                        selectedTournamentId = null
                        tournamentState = CloudTournamentState(loading = false)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 58.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, TvTableBorder)
                ) {
                    Text(
                        "CHOOSE ANOTHER TOURNAMENT",
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Shown in both views and calls onBack directly, unlike system back, which first
            // returns from the match list. Leaving composition disposes both subscriptions.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, TvTableBorder)
            ) {
                Text(
                    "BACK TO TOURNAMENT FLOOR",
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * These file-private ARGB colours all use a full 0xFF alpha, so each colour is fully opaque. Every
 * element on this screen takes its colour from this palette, apart from the white button text set
 * at 280.
 */
private val TvTableBackground = Color(0xFF050806)

private val TvTablePanel = Color(0xFF101713)

private val TvTableBorder = Color(0xFF294033)

private val TvTableGreen = Color(0xFF49E58B)

private val TvTableRed = Color(0xFFFF4054)

private val TvTableGold = Color(0xFFFFC857)

private val TvTableText = Color(0xFFF5F8F6)

private val TvTableMuted = Color(0xFFA6B3AA)
