/*
 * Runs a local double-elimination practice bracket. build turns the typed names into entrants,
 * asks CloudDoubleEliminationBracketGenerator for a plan and converts its matches into
 * BracketMatch rows. score and assignTable then change those rows through update, which pushes the
 * replaced list onto history so UNDO can pop it. When a match finishes, the plan's routes move the
 * winner, the loser and, for a final reset, both players into later matches. The list is mirrored
 * to BracketCloudSyncPanel as snapshots, and remote snapshots replace it.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

private val BracketBackground = Color(0xFF050806)
private val BracketGreen = Color(0xFF49E58B)
private val BracketGold = Color(0xFFFFC857)
private val BracketText = Color(0xFFF5F8F6)
private val BracketMuted = Color(0xFFA6B3AA)

/**
 * Practice double-elimination bracket: the field is drawn by the cloud bracket generator, matches
 * take tables and are scored locally with undo, and the optional cloud panel mirrors them.
 */
@Composable
fun BracketCenterScreen(onBackHome: () -> Unit, onOpenMegaCommand: () -> Unit) {
    // The text inputs and the message use rememberSaveable, while plan, matches and history use
    // remember, so only the inputs and message come back when saved state is restored.
    var namesText by rememberSaveable { mutableStateOf("") }
    var tableCount by rememberSaveable { mutableStateOf("2") }
    var raceTo by rememberSaveable { mutableStateOf("3") }
    // Kept after build because score reads each match's winner, loser and reset routes from it;
    // while it is null, finishing a match moves nobody.
    var plan by remember { mutableStateOf<CloudDoubleEliminationBracketPlan?>(null) }
    var matches by remember { mutableStateOf<List<BracketMatch>>(emptyList()) }
    // A stack of whole earlier match lists, newest last, with one entry for each score or table
    // change.
    var history by remember { mutableStateOf<List<List<BracketMatch>>>(emptyList()) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    BackHandler { onBackHome() }

    // Every local change goes through here so the list it replaces can be undone; build skips it
    // and clears the stack instead.
    fun update(next: List<BracketMatch>) {
        history = history + listOf(matches)
        matches = next
    }

    fun build() {
        // Splits on commas and newlines, trims each piece, and drops blanks and repeats, so "Ann,
        // Bob,, Ann" gives [Ann, Bob]. Repeats are matched by exact text, so "ann" and "Ann" both
        // stay.
        val names = namesText.split(',', '\n').map(String::trim).filter(String::isNotEmpty).distinct()
        // Entrant ids run SIM-1, SIM-2 and so on, and the fifth argument is the 1-based position
        // in the name list.
        val entrants = names.mapIndexed { index, name ->
            CloudTournamentEntrant("SIM-${index + 1}", name, null, null, index + 1, true)
        }
        // Empty or unparsable race and table fields fall back to 3 and 1, and anything the
        // generator throws becomes the message below.
        val built = runCatching {
            CloudDoubleEliminationBracketGenerator.generate(entrants, raceTo.toIntOrNull() ?: 3, tableCount.toIntOrNull() ?: 1)
        }
        built.exceptionOrNull()?.let {
            message = it.message ?: "BRACKET COULD NOT BE BUILT"
            // Returning here leaves the previous plan, matches and undo stack untouched.
            return
        }
        val generated = built.getOrThrow()
        plan = generated
        // Cleared so that undo cannot step back into a list from an earlier bracket.
        history = emptyList()
        // The generator's LOSERS side shows as SECOND_CHANCE, and any side other than WINNERS or
        // LOSERS shows as FINALS. A match starts READY only when both names are filled; otherwise
        // it stays WAITING until place fills it.
        matches = generated.matches.map { input ->
            BracketMatch(
                id = input.matchId,
                round = input.roundLabel,
                side = when (input.bracketSide) {
                    "WINNERS" -> BracketSide.WINNERS
                    "LOSERS" -> BracketSide.SECOND_CHANCE
                    else -> BracketSide.FINALS
                },
                playerOne = input.playerOneName,
                playerTwo = input.playerTwoName,
                playerOneScore = 0,
                playerTwoScore = 0,
                raceTo = input.raceTo,
                table = "",
                status = if (input.playerOneName.isNotBlank() && input.playerTwoName.isNotBlank()) BracketMatchStatus.READY else BracketMatchStatus.WAITING
            )
        }
        // The counts use the deduplicated names, so "Ann, Ann, Bob" reports 2 PLAYERS.
        message = "${names.size} PLAYERS • ${matches.size} MATCHES"
    }

    // Puts a player into a slot of a later match; a match with both players becomes READY.
    fun place(list: List<BracketMatch>, matchId: String?, slot: CloudTournamentMatchSlot?, player: String): List<BracketMatch> {
        // A route with no target, such as an absent loser route or no plan at all, leaves the list
        // as it is.
        if (matchId == null || slot == null) return list
        return list.map { match ->
            if (match.id != matchId) return@map match
            val placed = if (slot == CloudTournamentMatchSlot.PLAYER_ONE) match.copy(playerOne = player) else match.copy(playerTwo = player)
            // Once both names are filled the match becomes READY whatever its status was; a
            // half-filled match keeps its status.
            if (placed.playerOne.isNotBlank() && placed.playerTwo.isNotBlank()) placed.copy(status = BracketMatchStatus.READY) else placed
        }
    }

    // Adds one rack to one side of the match that was shown when the button was tapped, and marks
    // it COMPLETE at raceTo. In a race to 3, a score of 2-2 plus one for player one gives 3-2 and
    // COMPLETE, while 1-0 plus one gives 2-0 and LIVE.
    fun score(match: BracketMatch, playerOne: Boolean) {
        val scored = if (playerOne) match.copy(playerOneScore = match.playerOneScore + 1) else match.copy(playerTwoScore = match.playerTwoScore + 1)
        val finished = scored.playerOneScore >= scored.raceTo || scored.playerTwoScore >= scored.raceTo
        var next = matches.map { if (it.id == match.id) scored.copy(status = if (finished) BracketMatchStatus.COMPLETE else BracketMatchStatus.LIVE) else it }
        if (finished) {
            // Routes are looked up by match id in the generated plan, so matches received from the
            // cloud panel get routes only when their ids appear in it.
            val route = plan?.matches?.firstOrNull { it.matchId == match.id }
            // The winner is whichever side reached raceTo; the loser and the winner's slot both
            // follow from that name.
            val winner = if (scored.playerOneScore >= scored.raceTo) scored.playerOne else scored.playerTwo
            val loser = if (winner == scored.playerOne) scored.playerTwo else scored.playerOne
            val winnerSlot = if (winner == scored.playerOne) CloudTournamentMatchSlot.PLAYER_ONE else CloudTournamentMatchSlot.PLAYER_TWO
            next = place(next, route?.winnerToMatchId, route?.winnerToSlot, winner)
            next = place(next, route?.loserToMatchId, route?.loserToSlot, loser)
            // The second-chance champion winning the final forces the reset match.
            if (route?.resetToMatchId != null && route.resetIfWinnerSlot == winnerSlot) {
                // Both players of the final go into the reset match in the slots they held, so the
                // reset keeps the pairing and sides of the final.
                next = place(next, route.resetToMatchId, CloudTournamentMatchSlot.PLAYER_ONE, scored.playerOne)
                next = place(next, route.resetToMatchId, CloudTournamentMatchSlot.PLAYER_TWO, scored.playerTwo)
            }
            message = "${match.id} FINAL • ${winner.uppercase()} WINS ${scored.playerOneScore}-${scored.playerTwoScore}"
        }
        // The whole change, including any players moved forward, forms one undo step.
        update(next)
    }

    // Gives the match the lowest-numbered table that no unfinished match holds.
    fun assignTable(match: BracketMatch) {
        // Tables of COMPLETE matches count as free again. Blank tables are also in the set, but
        // they never equal a "Table n" name.
        val used = matches.filter { it.status != BracketMatchStatus.COMPLETE }.map { it.table }.toSet()
        // Table names run from Table 1 to Table n, using the current field. With 3 tables and
        // Table 1 held by a LIVE match, Table 2 is given. An empty field means 1 table, and "0"
        // means none, so the message below appears.
        val table = (1..(tableCount.toIntOrNull() ?: 1)).map { "Table $it" }.firstOrNull { it !in used }
        if (table == null) {
            message = "ALL TABLES ARE IN USE"
            return
        }
        update(matches.map { if (it.id == match.id) it.copy(table = table) else it })
        message = "${match.id} • ${table.uppercase()}"
    }

    Surface(modifier = Modifier.fillMaxSize(), color = BracketBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("BRACKET SIMULATOR", color = BracketText, fontSize = 30.sp, fontWeight = FontWeight.Black)
            OutlinedButton(onClick = onOpenMegaCommand, modifier = Modifier.fillMaxWidth()) {
                Text("OPEN MEGA COMMAND", fontWeight = FontWeight.Black)
            }
            OutlinedTextField(
                value = namesText,
                onValueChange = { namesText = it },
                label = { Text("Player names, comma separated") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only digits are kept, at most three, so the count is never negative and always
                // fits an Int.
                OutlinedTextField(value = tableCount, onValueChange = { tableCount = it.filter(Char::isDigit).take(3) }, label = { Text("Tables") }, modifier = Modifier.weight(1f))
                OutlinedTextField(value = raceTo, onValueChange = { raceTo = it.filter(Char::isDigit).take(2) }, label = { Text("Race to") }, modifier = Modifier.weight(1f))
            }
            Button(onClick = { build() }, modifier = Modifier.fillMaxWidth()) { Text("BUILD PRACTICE BRACKET", fontWeight = FontWeight.Black) }
            // Restores the newest saved list and pops it from the stack; the enabled flag keeps
            // last from running on an empty stack.
            OutlinedButton(
                onClick = {
                    matches = history.last()
                    history = history.dropLast(1)
                    message = "LAST CHANGE UNDONE"
                },
                enabled = history.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("UNDO") }
            message?.let { Text(it, color = BracketGold, fontWeight = FontWeight.Bold) }
            matches.forEach { match ->
                Text(
                    "${match.id} • ${match.round} • ${match.status.label}${if (match.table.isNotBlank()) " • " + match.table.uppercase() else ""}",
                    color = if (match.status == BracketMatchStatus.COMPLETE) BracketMuted else BracketGreen,
                    fontWeight = FontWeight.Black
                )
                Text(
                    "${match.playerOne.ifBlank { "TBD" }} ${match.playerOneScore} - ${match.playerTwoScore} ${match.playerTwo.ifBlank { "TBD" }}",
                    color = BracketText
                )
                // The scoring and table buttons show only for READY and LIVE matches. A table is
                // assigned once, because its button hides as soon as a table is set.
                if (match.status == BracketMatchStatus.READY || match.status == BracketMatchStatus.LIVE) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { score(match, true) }) { Text("+1 ${match.playerOne.uppercase()}") }
                        OutlinedButton(onClick = { score(match, false) }) { Text("+1 ${match.playerTwo.uppercase()}") }
                    }
                    if (match.table.isBlank()) {
                        OutlinedButton(onClick = { assignTable(match) }) { Text("ASSIGN TABLE ${match.id}") }
                    }
                }
            }
            // The panel receives the list as snapshots, with side and status given as enum names.
            // Remote matches replace the list directly and leave history and plan as they are. A
            // side or status name that is not a known constant becomes WINNERS or WAITING.
            BracketCloudSyncPanel(
                matches = matches.map { match ->
                    BracketCloudMatchSnapshot(
                        match.id, match.round, match.side.name, match.playerOne, match.playerTwo,
                        match.playerOneScore, match.playerTwoScore, match.raceTo, match.table, match.status.name
                    )
                },
                onRemoteMatches = { remote ->
                    matches = remote.map { snapshot ->
                        BracketMatch(
                            id = snapshot.id,
                            round = snapshot.roundLabel,
                            side = runCatching { BracketSide.valueOf(snapshot.bracketSide) }.getOrDefault(BracketSide.WINNERS),
                            playerOne = snapshot.playerOneName,
                            playerTwo = snapshot.playerTwoName,
                            playerOneScore = snapshot.playerOneScore,
                            playerTwoScore = snapshot.playerTwoScore,
                            raceTo = snapshot.raceTo,
                            table = snapshot.tableName,
                            status = runCatching { BracketMatchStatus.valueOf(snapshot.status) }.getOrDefault(BracketMatchStatus.WAITING)
                        )
                    }
                }
            )
            OutlinedButton(onClick = onBackHome, modifier = Modifier.fillMaxWidth()) {
                Text("BACK TO TOURNAMENTS", fontWeight = FontWeight.Black)
            }
        }
    }
}
