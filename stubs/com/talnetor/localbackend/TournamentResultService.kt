// Stand-in for the app's web back end (its hosts are not served here): the tournament-result-process endpoint of the local replacement server.
package com.talnetor.localbackend

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.sun.net.httpserver.HttpExchange
import com.talnetor.CloudTournamentContract
import com.talnetor.CloudTournamentMatch
import com.talnetor.CloudTournamentMatchStatus
import com.talnetor.CloudTournamentOfficialResult
import com.talnetor.CloudTournamentOfficialResultContract
import org.json.JSONObject

/**
 * Turns a director's completed tournament match into its official result: checks the director,
 * builds the record from the match and its two entrants with CloudTournamentOfficialResultContract,
 * and stores it at `tournaments/{id}/officialResults/{resultId}` (the BHR evidence, match-history
 * and passport record of both players). Asking again for an unchanged result writes nothing and
 * answers idempotentReplay=true; a corrected result replaces the stored one.
 */
internal object TournamentResultService {
    private class Refusal(val status: Int, message: String) : Exception(message)

    fun process(exchange: HttpExchange) {
        if (!BackendReplies.requireMethod(exchange, "POST")) return
        val uid = BackendReplies.bearerUid(exchange)
            ?: return BackendReplies.error(exchange, 401, "SIGN IN REQUIRED")
        val request = BackendReplies.body(exchange)
        val tournamentId = request.optString("tournamentId").trim()
        val matchId = request.optString("matchId").trim()
        if (tournamentId.isBlank() || matchId.isBlank()) {
            return BackendReplies.error(exchange, 400, "TOURNAMENT AND MATCH ID ARE REQUIRED")
        }
        val database = FirebaseFirestore.getInstance()
        val tournamentRef = database.collection("tournaments").document(tournamentId)
        val matchRef = tournamentRef.collection("matches").document(CloudTournamentContract.safeDocumentId(matchId))
        val task = database.runTransaction { transaction ->
            val tournament = transaction.get(tournamentRef)
            if (!tournament.exists()) throw Refusal(404, "TOURNAMENT NOT FOUND")
            val directors = (tournament.get("directorUids") as? List<*>).orEmpty()
            if (uid !in directors) throw Refusal(403, "TOURNAMENT DIRECTOR REQUIRED")
            val matchDocument = transaction.get(matchRef)
            if (!matchDocument.exists()) throw Refusal(404, "MATCH NOT FOUND")
            val match = CloudTournamentMatch(
                matchId = matchDocument.getString("matchId") ?: matchId,
                roundLabel = matchDocument.getString("roundLabel").orEmpty(),
                bracketSide = matchDocument.getString("bracketSide").orEmpty(),
                playerOneEntrantId = matchDocument.getString("playerOneEntrantId"),
                playerTwoEntrantId = matchDocument.getString("playerTwoEntrantId"),
                playerOneName = matchDocument.getString("playerOneName").orEmpty(),
                playerTwoName = matchDocument.getString("playerTwoName").orEmpty(),
                playerOneScore = matchDocument.getLong("playerOneScore")?.toInt() ?: 0,
                playerTwoScore = matchDocument.getLong("playerTwoScore")?.toInt() ?: 0,
                raceTo = matchDocument.getLong("raceTo")?.toInt() ?: 0,
                tableName = matchDocument.getString("tableName").orEmpty(),
                status = runCatching { CloudTournamentMatchStatus.valueOf(matchDocument.getString("status").orEmpty()) }
                    .getOrDefault(CloudTournamentMatchStatus.WAITING),
            )
            val entrants = tournamentRef.collection("entrants")
            val entrantOne = match.playerOneEntrantId?.takeIf { it.isNotBlank() }
                ?.let { transaction.get(entrants.document(CloudTournamentContract.safeDocumentId(it))) }
            val entrantTwo = match.playerTwoEntrantId?.takeIf { it.isNotBlank() }
                ?.let { transaction.get(entrants.document(CloudTournamentContract.safeDocumentId(it))) }
            val result = try {
                CloudTournamentOfficialResultContract.build(
                    tournamentId = tournamentId,
                    tournamentName = tournament.getString("name").orEmpty(),
                    disciplineCode = tournament.getString("disciplineCode").orEmpty(),
                    formatLabel = tournament.getString("format").orEmpty(),
                    venue = tournament.getString("venue").orEmpty(),
                    countryCode = tournament.getString("countryCode").orEmpty(),
                    match = match,
                    playerOneId = entrantOne?.getString("playerId").orEmpty(),
                    playerTwoId = entrantTwo?.getString("playerId").orEmpty(),
                    playerOneName = entrantOne?.getString("displayName").orEmpty(),
                    playerTwoName = entrantTwo?.getString("displayName").orEmpty(),
                    actorUid = uid,
                )
            } catch (error: IllegalArgumentException) {
                throw Refusal(422, error.message ?: "OFFICIAL RESULT IS INVALID")
            }
            val values = CloudTournamentOfficialResultContract.values(result)
            val resultRef = tournamentRef.collection("officialResults").document(result.resultId)
            val stored = transaction.get(resultRef)
            // The same result processed before (by any director) is a replay: nothing is credited twice.
            val replay = stored.exists() &&
                values.filterKeys { it != "actorUid" }.all { (key, value) -> sameValue(stored.get(key), value) }
            if (!replay) {
                transaction.set(
                    resultRef,
                    values + mapOf("processedAt" to FieldValue.serverTimestamp()),
                    SetOptions.merge(),
                )
            }
            result to replay
        }
        if (!task.isSuccessful) {
            val refusal = task.exception as? Refusal
            return BackendReplies.error(
                exchange,
                refusal?.status ?: 500,
                task.exception?.message ?: "OFFICIAL RESULT SERVICE FAILED",
            )
        }
        val (result, replay) = task.result
        BackendReplies.json(exchange, 200, receipt(result, replay))
    }

    private fun receipt(result: CloudTournamentOfficialResult, replay: Boolean): JSONObject =
        JSONObject()
            .put("processed", true)
            .put("tournamentId", result.tournamentId)
            .put("matchId", result.matchId)
            .put("resultId", result.resultId)
            .put("matchKey", result.matchKey)
            .put("winnerPlayerId", result.winnerPlayerId)
            .put("idempotentReplay", replay)
            .put("bhrEvidenceProcessed", true)
            .put("historyProcessed", true)
            .put("passportProcessed", true)

    /** Firestore reads whole numbers back as Long. */
    private fun sameValue(stored: Any?, value: Any?): Boolean =
        if (value is Int) (stored as? Number)?.toLong() == value.toLong() else stored == value
}
