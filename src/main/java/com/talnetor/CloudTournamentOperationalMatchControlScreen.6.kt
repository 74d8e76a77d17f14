package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val OpsGreen = Color(0xFF49E58B)
private val OpsGold = Color(0xFFFFC857)
private val OpsRed = Color(0xFFFF5964)
private val OpsMuted = Color(0xFFA6B3AA)

@Composable
private fun OperationalTournamentWorkspace(
    state: CloudTournamentState,
    writingMatchId: String?,
    onStart: (CloudTournamentMatch) -> Unit,
    onPlayerOnePlus: (CloudTournamentMatch) -> Unit,
    onPlayerOneMinus: (CloudTournamentMatch) -> Unit,
    onPlayerTwoPlus: (CloudTournamentMatch) -> Unit,
    onPlayerTwoMinus: (CloudTournamentMatch) -> Unit,
    onPauseResume: (CloudTournamentMatch) -> Unit,
    onFinalize: (CloudTournamentMatch) -> Unit,
    onAssignTable: (CloudTournamentMatch, String) -> Unit
) {
    // Branch order sets precedence: loading hides any error, and an error hides a missing
    // tournament.
    when {
        state.loading -> Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = OpsGreen)
            Text(
                "Loading table operations…",
                color = OpsMuted,
                fontSize = 17.sp
            )
        }
        state.errorMessage != null ->
            OperationalMessage(state.errorMessage, OpsRed)
        state.tournament == null ->
            OperationalMessage("TOURNAMENT NOT FOUND", OpsRed)
        else -> {
            Text(
                state.tournament.name,
                color = OpsGold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            // Pluralises on count, so 1 reads "1 operational/recent match" while 0 or 2 read
            // "matches".
            Text(
                "${state.matches.size} operational/recent match${if (state.matches.size == 1) "" else "es"} loaded • full bracket stays server-side",
                color = OpsMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // An empty list is shown as a gold notice, not as a red error.
            if (state.matches.isEmpty()) {
                OperationalMessage(
                    "No table-ready matches yet. Future bracket matches remain safely waiting until a table is reserved.",
                    OpsGold
                )
            } else {
                state.matches.forEach { match ->
                    val isWriting = writingMatchId == match.matchId
                    // True only while a different match is being written, so at most one match has
                    // a write in flight; a null writingMatchId means no write is running and every
                    // card is free.
                    val otherWriteInProgress = writingMatchId != null && writingMatchId != match.matchId
                    // Each wrapper lambda is remembered per callback and match, so its identity
                    // stays the same across recompositions and the card is not handed a new lambda
                    // every frame; a new wrapper is built only when the match or the callback
                    // changes.
                    val onStartAction = remember(onStart, match) { { onStart(match) } }
                    val onPlayerOnePlusAction = remember(onPlayerOnePlus, match) { { onPlayerOnePlus(match) } }
                    val onPlayerOneMinusAction = remember(onPlayerOneMinus, match) { { onPlayerOneMinus(match) } }
                    val onPlayerTwoPlusAction = remember(onPlayerTwoPlus, match) { { onPlayerTwoPlus(match) } }
                    val onPlayerTwoMinusAction = remember(onPlayerTwoMinus, match) { { onPlayerTwoMinus(match) } }
                    val onPauseResumeAction = remember(onPauseResume, match) { { onPauseResume(match) } }
                    val onFinalizeAction = remember(onFinalize, match) { { onFinalize(match) } }
                    // The table name chosen on the card is passed on together with the match it
                    // belongs to.
                    val onAssignTableAction = remember(onAssignTable, match) { { tableName: String -> onAssignTable(match, tableName) } }

                    OperationalMatchCard(
                        match = match,
                        isWriting = isWriting,
                        otherWriteInProgress = otherWriteInProgress,
                        onStart = onStartAction,
                        onPlayerOnePlus = onPlayerOnePlusAction,
                        onPlayerOneMinus = onPlayerOneMinusAction,
                        onPlayerTwoPlus = onPlayerTwoPlusAction,
                        onPlayerTwoMinus = onPlayerTwoMinusAction,
                        onPauseResume = onPauseResumeAction,
                        onFinalize = onFinalizeAction,
                        onAssignTable = onAssignTableAction
                    )
                }
            }
        }
    }
}
