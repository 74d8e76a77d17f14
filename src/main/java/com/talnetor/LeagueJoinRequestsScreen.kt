/*
 * Shows one league's join requests to its director and lets the director approve or decline each
 * pending one. A listener from observeLeague replaces the whole screen state on every update, and
 * the when block shows a spinner, a load error, an empty notice or one card per request. Both
 * decision buttons store the request's id in actionRequestId, then call joinRepository.decide. Its
 * onComplete callback clears that id and sets notice to the returned error, or to a success
 * message when the error is null. The "SUCCESS" prefix of that message picks the notice's title
 * and accent colour.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes the league to show and a callback for leaving; the screen owns its repositories, listener
 * and in-flight decision state.
 */
@Composable
internal fun LeagueJoinRequestsScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit
) {
    // Both repositories are remembered without keys, so the same instances serve every league this
    // composable is later given.
    val repository = remember { LeagueJoinRequestDirectorRepository() }
    val joinRepository = remember { CompetitionJoinRepository() }
    // Keyed on leagueId, so switching league drops the previous league's requests and starts from
    // a default state until the listener delivers.
    var state by remember(league.leagueId) {
        mutableStateOf(LeagueJoinRequestDirectorState())
    }
    // An empty string means no decision is running; otherwise it holds the requestId being
    // decided. Plain remember, so it resets after a configuration change.
    var actionRequestId by remember { mutableStateOf("") }
    // rememberSaveable keeps the last result message across configuration changes, unlike the
    // in-flight id above.
    var notice by rememberSaveable { mutableStateOf<String?>(null) }

    // Keying on repository and leagueId disposes the old listener before registering one for the
    // new league, so two leagues never write into state at once.
    DisposableEffect(repository, league.leagueId) {
        val registration = repository.observeLeague(league.leagueId) { updated ->
            state = updated
        }
        // registration can be null, hence the safe call; removing it stops updates once the screen
        // leaves composition.
        onDispose { registration?.remove() }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LeagueCommandBackground
    ) {
        // A scrolling Column, not a lazy list, so every request card is composed at once.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, LeagueCommandGold)
            ) {
                Text("← APP HOME", fontSize = 24.sp, fontWeight = FontWeight.Black)
            }

            Text("JOIN REQUESTS", color = LeagueCommandText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(league.name.uppercase(), color = LeagueCommandGold, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Text(
                "Approve a player and the same batch writes them into the real league roster. There is no separate roster-entry step.",
                color = LeagueCommandMuted,
                fontSize = 16.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.SemiBold
            )

            // "SUCCESS • JOIN REQUEST DECLINED" gives title SUCCESS and a green accent; any other
            // string, such as an error from decide, gives title JOIN REQUEST and red.
            notice?.let { message ->
                LeagueCommandNotice(
                    title = if (message.startsWith("SUCCESS")) {
                        "SUCCESS"
                    } else {
                        "JOIN REQUEST"
                    },
                    body = message,
                    accent = if (message.startsWith("SUCCESS")) {
                        LeagueCommandGreen
                    } else {
                        LeagueCommandRed
                    }
                )
            }

            when {
                // Branch order matters. Loading wins over everything, and an error is shown even
                // if requests is non-empty, so the list appears only when neither is set.
                state.loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = LeagueCommandGreen
                )

                // The ?: "" only satisfies the String type, because the delegated state property
                // cannot be smart-cast after the null check.
                state.errorMessage != null -> LeagueCommandNotice(
                    title = "REQUESTS COULD NOT LOAD",
                    body = state.errorMessage ?: "",
                    accent = LeagueCommandRed
                )

                // Only reached when loading has finished without error and the list is empty.
                state.requests.isEmpty() -> LeagueCommandNotice(
                    title = "NO JOIN REQUESTS",
                    body = "When a player taps JOIN THIS LEAGUE, their request will appear here."
                )

                else -> state.requests.forEach { request ->
                    val joinRequest = request.request
                    // Only PENDING requests get a green border, gold status text and the two
                    // decision buttons; decided requests stay listed as read-only cards.
                    val pending = joinRequest.status == CompetitionJoinStatus.PENDING
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
                        border = BorderStroke(
                            width = 1.dp,
                            color = if (pending) {
                                LeagueCommandGreen
                            } else {
                                LeagueCommandBorder
                            }
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                joinRequest.displayName.uppercase(),
                                color = LeagueCommandText,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black
                            )
                            // The raw participantId is shown under the name so players with the
                            // same display name can be told apart.
                            Text(
                                joinRequest.participantId,
                                color = LeagueCommandMuted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // With status PENDING and no requestedDivisionId this reads "PENDING •
                            // DIVISION NOT SELECTED".
                            Text(
                                "${joinRequest.status.name} • DIVISION ${joinRequest.requestedDivisionId ?: "NOT SELECTED"}",
                                color = if (pending) {
                                    LeagueCommandGold
                                } else {
                                    LeagueCommandMuted
                                },
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black
                            )

                            if (pending) {
                                // Setting actionRequestId before calling decide disables every
                                // approve and decline button on all cards, since enabled checks
                                // isBlank. They stay disabled until onComplete clears the id, so
                                // only one decision runs at a time.
                                Button(
                                    onClick = {
                                        actionRequestId = joinRequest.requestId
                                        joinRepository.decide(
                                            item = request,
                                            approve = true,
                                            onComplete = { error ->
                                                actionRequestId = ""
                                                notice = error
                                                    ?: "SUCCESS • PLAYER APPROVED AND ADDED TO THE LEAGUE ROSTER"
                                            }
                                        )
                                    },
                                    enabled = actionRequestId.isBlank(),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(62.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = LeagueCommandGreen
                                    )
                                ) {
                                    // Both buttons set actionRequestId, so this label reads
                                    // APPROVING… on the card whose request is being decided,
                                    // whichever button was pressed.
                                    Text(
                                        if (actionRequestId == joinRequest.requestId) {
                                            "APPROVING…"
                                        } else {
                                            "APPROVE PLAYER"
                                        },
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }

                                // Mirrors the approve button with approve = false; a null error
                                // yields the declined success message, otherwise the error text
                                // becomes the notice.
                                OutlinedButton(
                                    onClick = {
                                        actionRequestId = joinRequest.requestId
                                        joinRepository.decide(
                                            item = request,
                                            approve = false,
                                            onComplete = { error ->
                                                actionRequestId = ""
                                                notice = error
                                                    ?: "SUCCESS • JOIN REQUEST DECLINED"
                                            }
                                        )
                                    },
                                    enabled = actionRequestId.isBlank(),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(56.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    border = BorderStroke(1.dp, LeagueCommandRed)
                                ) {
                                    Text(
                                        "DECLINE",
                                        color = LeagueCommandText,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // A fixed footer shown below every state, including loading and error.
            Text(
                "DIRECTOR-ONLY • ONE LEAGUE AT A TIME • APPROVAL CREATES THE REAL PARTICIPANT RECORD",
                color = LeagueCommandMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
