/*
 * Sends trimmed tournament and match IDs in a JSON POST, with the signed-in user's Firebase ID
 * token as a bearer header, and reports back through one callback that carries either a receipt or
 * an uppercase error message. process checks the input and the sign-in, then fetches the token. It
 * then runs request on a new thread and posts the outcome through the shared main-looper handler.
 * request throws on a non-2xx status, on an unprocessed flag, on an identity mismatch or on
 * missing receipt fields, so process passes on a receipt only when every check holds.
 */
package com.talnetor

import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Asks the tournament service to process an official match result for the signed-in
 * director and checks that the returned receipt matches the requested tournament and match.
 */
class TournamentOfficialResultSyncClient(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val apiBaseUrl: String = "https://tournament-results.example",
) {
    /**
     * Bound to the main looper, so every network outcome of process reaches onComplete on the main
     * thread, whichever thread started the call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Calls onComplete once per call; the blank-ID and sign-in failures are delivered
     * synchronously on the caller's thread, before any token or network work.
     */
    fun process(
        tournamentId: String,
        matchId: String,
        onComplete: (TournamentOfficialResultSyncReceipt?, String?) -> Unit,
    ) {
        // The trimmed values are what request sends and later compares against the receipt, so "
        // T1 " is sent and checked as "T1".
        val canonicalTournamentId = tournamentId.trim()
        val canonicalMatchId = matchId.trim()
        if (canonicalTournamentId.isBlank() || canonicalMatchId.isBlank()) {
            onComplete(null, "TOURNAMENT AND MATCH ID ARE REQUIRED")
            return
        }
        val currentUser = auth.currentUser
            ?: return onComplete(null, "SIGN IN REQUIRED")

        // Passing false lets a cached token be used rather than forcing a refresh.
        currentUser.getIdToken(false).addOnCompleteListener { tokenTask ->
            val idToken = if (tokenTask.isSuccessful) tokenTask.result?.token else null
            // A failed task and a blank token are treated alike, so no request is ever sent
            // without a bearer token.
            if (!tokenTask.isSuccessful || idToken.isNullOrBlank()) {
                onComplete(null, "POOLROOM COULD NOT VERIFY TOURNAMENT DIRECTOR")
                return@addOnCompleteListener
            }

            // The network call runs off the main thread; the callback is delivered back on it.
            Thread {
                // runCatching turns every exception from request, whether an I/O error or a
                // receipt check, into a failure result.
                val result = runCatching {
                    request(
                        tournamentId = canonicalTournamentId,
                        matchId = canonicalMatchId,
                        idToken = idToken,
                    )
                }
                mainHandler.post {
                    result
                        .onSuccess { onComplete(it, null) }
                        .onFailure {
                            // The failure message is trimmed, uppercased with the root locale and
                            // cut to 220 characters; a null or blank message falls back to the
                            // generic text.
                            onComplete(
                                null,
                                it.message.orEmpty().trim().ifBlank { null }
                                    ?.uppercase(Locale.ROOT)
                                    ?.take(220)
                                    ?: "OFFICIAL RESULT SYNC IS UNAVAILABLE",
                            )
                        }
                }
            }.start()
        }
    }

    private fun request(
        tournamentId: String,
        matchId: String,
        idToken: String,
    ): TournamentOfficialResultSyncReceipt {
        val endpoint = apiBaseUrl.trimEnd('/') + "/api/tournament-result-process"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer " + idToken)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use {
                it.write(
                    JSONObject()
                        .put("tournamentId", tournamentId)
                        .put("matchId", matchId)
                        .toString()
                        .toByteArray(Charsets.UTF_8),
                )
            }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; a null stream yields an
            // empty string.
            val response = (if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // A blank or non-JSON body becomes an empty object instead of throwing, so an HTML 503
            // page reports "OFFICIAL RESULT SERVICE RETURNED 503".
            val body = runCatching { JSONObject(if (response.isBlank()) "{}" else response) }
                .getOrDefault(JSONObject())
            if (status !in 200..299) {
                throw IllegalStateException(
                    body.optString("error").ifBlank {
                        "OFFICIAL RESULT SERVICE RETURNED $status"
                    },
                )
            }
            if (!body.optBoolean("processed", false)) {
                throw IllegalStateException("OFFICIAL RESULT WAS NOT PROCESSED")
            }
            // optString gives an empty string for a missing key, so absent fields fail the checks
            // below instead of throwing here.
            val receipt = TournamentOfficialResultSyncReceipt(
                tournamentId = body.optString("tournamentId"),
                matchId = body.optString("matchId"),
                resultId = body.optString("resultId"),
                matchKey = body.optString("matchKey"),
                winnerPlayerId = body.optString("winnerPlayerId"),
                idempotentReplay = body.optBoolean("idempotentReplay", false),
                bhrEvidenceProcessed = body.optBoolean("bhrEvidenceProcessed", false),
                historyProcessed = body.optBoolean("historyProcessed", false),
                passportProcessed = body.optBoolean("passportProcessed", false),
            )
            // The receipt's IDs must equal the trimmed IDs that were sent, so a 2xx receipt for
            // another tournament or match is rejected.
            if (receipt.tournamentId != tournamentId) {
                throw IllegalArgumentException("OFFICIAL RESULT TOURNAMENT IDENTITY MISMATCH")
            }
            if (receipt.matchId != matchId) {
                throw IllegalArgumentException("OFFICIAL RESULT MATCH IDENTITY MISMATCH")
            }
            if (receipt.resultId.isBlank() || receipt.matchKey.isBlank()) {
                throw IllegalArgumentException("OFFICIAL RESULT RECEIPT IS INCOMPLETE")
            }
            // All three flags must be true, and a missing flag defaults to false and fails the
            // call.
            if (!receipt.bhrEvidenceProcessed ||
                !receipt.historyProcessed ||
                !receipt.passportProcessed
            ) {
                throw IllegalArgumentException("OFFICIAL PLAYER LOOP RECEIPT IS INCOMPLETE")
            }
            return receipt
        } finally {
            // Runs on return and on throw, so the connection is released after every failed check
            // too.
            connection.disconnect()
        }
    }
}
