/*
 * Creates and ends live stream sessions for the signed-in Firebase user through an HTTP JSON
 * service, and keeps a per-user recovery record so an unfinished session can be found and closed
 * later. Creating a session first ends any recorded session for that user. It then reloads the
 * account to require a verified email, forces a fresh ID token and sends the request on a worker
 * thread. Ending a session sends the stream and session IDs with a cached token, and the record is
 * cleared only after the service confirms the end. The results of the HTTP calls, the record
 * writes and the callbacks that follow them are posted back through a main-looper handler.
 */
package com.talnetor

import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class BilliardHutchLiveSessionClient(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val apiBaseUrl: String = "https://poolhall.example"
) {
    /**
     * Worker threads post their results here, so record writes and the callbacks after a network
     * call run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Recovery records are keyed by Firebase uid. A record is written after a session is created
     * and cleared only after the service confirms that the session ended.
     */
    private val recoveryStore = BilliardHutchLiveSessionRecoveryStore(auth.app.applicationContext)

    /**
     * Returns null when nobody is signed in or when the signed-in user has no stored record.
     */
    fun recoverSession(): BilliardHutchLiveSession? =
        auth.currentUser?.uid?.let(recoveryStore::load)

    /**
     * Reports null, meaning success, when there is no recorded session, so callers can run this
     * unconditionally. Otherwise the result is whatever endSession reports.
     */
    fun endRecoveredSession(onComplete: (error: String?) -> Unit) {
        val session = recoverSession()
        if (session == null) {
            onComplete(null)
            return
        }
        endSession(session, onComplete)
    }

    fun createSession(
        request: BilliardHutchLiveSessionRequest,
        onComplete: (session: BilliardHutchLiveSession?, error: String?) -> Unit
    ) {
        // Without a signed-in user, the callback runs at once on the caller's thread and nothing
        // is sent.
        val user = auth.currentUser
            ?: return onComplete(
                null,
                "Sign in to BilliardHutch before starting a direct stream."
            )
        val uid = user.uid
        // If closing the previous session fails, endSession leaves its record in place and no new
        // session is requested.
        recoveryStore.load(uid)?.let { previous ->
            // Close the previous session first so a new session cannot overwrite its
            // recovery record.
            endSession(previous) { cleanupError ->
                if (cleanupError != null) {
                    onComplete(
                        null,
                        "The previous BilliardHutch live session could not be closed yet. " +
                            "Its recovery record was preserved so it cannot be orphaned. $cleanupError"
                    )
                } else {
                    createSessionAfterRecoveryCheck(user, request, onComplete)
                }
            }
            return
        }
        createSessionAfterRecoveryCheck(user, request, onComplete)
    }

    private fun createSessionAfterRecoveryCheck(
        user: FirebaseUser,
        request: BilliardHutchLiveSessionRequest,
        onComplete: (session: BilliardHutchLiveSession?, error: String?) -> Unit
    ) {
        // Reload refreshes the cached account state so that a just-completed email verification is
        // seen. Afterwards the current user is read again, and the passed user is used only if
        // auth has none.
        user.reload().addOnCompleteListener { reloadTask ->
            val signedInUser = auth.currentUser ?: user
            if (!reloadTask.isSuccessful) {
                onComplete(
                    null,
                    reloadTask.exception?.message
                        ?: "BilliardHutch could not refresh your account."
                )
                return@addOnCompleteListener
            }
            if (!signedInUser.isEmailVerified) {
                onComplete(
                    null,
                    "Email verification is incomplete. Return to Account Setup, " +
                        "verify the account, then refresh the ready check before using GO LIVE."
                )
                return@addOnCompleteListener
            }
            createVerifiedSession(signedInUser, request, onComplete)
        }
    }

    /**
     * Always reports a null session. The message says either that the verification email was sent
     * or why sending failed.
     */
    private fun sendVerificationEmail(
        user: FirebaseUser,
        onComplete: (session: BilliardHutchLiveSession?, error: String?) -> Unit
    ) {
        user.sendEmailVerification().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(
                    null,
                    "Verification email sent. Check your inbox, verify your BilliardHutch email, " +
                        "then return to Account Setup and refresh verification."
                )
            } else {
                onComplete(
                    null,
                    task.exception?.message
                        ?: "BilliardHutch could not send the verification email."
                )
            }
        }
    }

    private fun createVerifiedSession(
        user: FirebaseUser,
        request: BilliardHutchLiveSessionRequest,
        onComplete: (session: BilliardHutchLiveSession?, error: String?) -> Unit
    ) {
        // Passing true forces a token refresh, so the service receives a freshly issued token
        // rather than a cached one.
        user.getIdToken(true).addOnCompleteListener { tokenTask ->
            val idToken = if (tokenTask.isSuccessful) tokenTask.result?.token else null
            if (!tokenTask.isSuccessful || idToken.isNullOrBlank()) {
                onComplete(null, "BilliardHutch could not verify your account.")
                return@addOnCompleteListener
            }

            // The HTTP call blocks, so it runs on a new thread. runCatching turns any failure,
            // including I/O errors and the validation errors thrown by requestSession, into a
            // failed Result.
            Thread {
                val result = runCatching { requestSession(idToken, request) }
                mainHandler.post {
                    // The record is saved before the callback, so the session is recoverable as
                    // soon as the caller receives it.
                    result.fold(
                        onSuccess = { session ->
                            recoveryStore.save(user.uid, session)
                            onComplete(session, null)
                        },
                        onFailure = { error ->
                            onComplete(
                                null,
                                error.message ?: "Unable to create a BilliardHutch live session."
                            )
                        }
                    )
                }
            }.start()
        }
    }

    fun endSession(session: BilliardHutchLiveSession, onComplete: (error: String?) -> Unit) {
        val user = auth.currentUser
            ?: return onComplete("Sign in to BilliardHutch to close this live session.")
        // A blank stream ID is rejected before any token or network work, which leaves any
        // recovery record untouched.
        if (session.streamId.isBlank()) {
            onComplete("Live session is missing its stream ID.")
            return
        }
        // A cached token is accepted here, unlike creation, which forces a refresh.
        user.getIdToken(false).addOnCompleteListener { tokenTask ->
            val idToken = if (tokenTask.isSuccessful) tokenTask.result?.token else null
            if (!tokenTask.isSuccessful || idToken.isNullOrBlank()) {
                onComplete("BilliardHutch could not verify your account to end the stream.")
                return@addOnCompleteListener
            }

            Thread {
                val result = runCatching { requestEndSession(idToken, session) }
                mainHandler.post {
                    // On success the record is cleared for the current uid and the end is logged.
                    // linkedMatch is true only when source, sourceId and matchId are all
                    // non-blank, so source "league" with an empty matchId logs false. On failure
                    // the record stays, and endRecoveredSession can retry later.
                    result.fold(
                        onSuccess = {
                            val uid = user.uid
                            recoveryStore.clearForOwner(uid)
                            BilliardHutchAnalytics.liveSessionEnded(
                                source = session.source,
                                linkedMatch = session.source.isNotBlank() &&
                                    session.sourceId.isNotBlank() &&
                                    session.matchId.isNotBlank(),
                                testMode = session.testMode
                            )
                            onComplete(null)
                        },
                        onFailure = { error ->
                            onComplete(
                                error.message
                                    ?: "Unable to finalize the BilliardHutch live session."
                            )
                        }
                    )
                }
            }.start()
        }
    }

    private fun requestSession(
        idToken: String,
        request: BilliardHutchLiveSessionRequest
    ): BilliardHutchLiveSession {
        // Each call opens its own connection, and the finally block disconnects it whether the
        // request succeeds or throws.
        val endpoint = URL("$apiBaseUrl/api/live-session")
        val connection = endpoint.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            // Connecting may take up to 15 seconds and each read up to 20 seconds. A timeout
            // surfaces as an exception, which the caller's runCatching reports.
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $idToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            val payload = JSONObject()
                .put("kind", request.kind)
                .put("playerOne", request.playerOne)
                .put("playerTwo", request.playerTwo)
                .put("game", request.game)
                .put("race", request.race)
                .put("location", request.location)
                .put("table", request.table)
                .put("countryCode", request.countryCode)
                .put("source", request.source)
                .put("sourceId", request.sourceId)
                .put("matchId", request.matchId)
                .put("purpose", request.purpose)
                .put("policyVersion", request.policyVersion)
                .toString()

            connection.outputStream.use { stream ->
                stream.write(payload.toByteArray(Charsets.UTF_8))
            }

            // responseCode sends the request and waits for the status. For non-2xx codes the body
            // comes from the error stream, so the service's code and error fields can feed the
            // message. For example, a 403 whose body is not JSON parses to an empty object, so
            // message receives a blank code, a blank error and 403.
            val statusCode = connection.responseCode
            val json = parseJson(readResponse(connection, statusCode))
            if (statusCode !in 200..299) {
                throw java.lang.IllegalStateException(
                    BilliardHutchLiveServiceError.message(
                        code = json.optString("code"),
                        error = json.optString("error"),
                        statusCode = statusCode
                    )
                )
            }

            // optString returns an empty string for a missing key, so any absent field fails the
            // blank check below instead of throwing.
            val ingestServer = json.optString("ingestServer")
            val streamKey = json.optString("streamKey")
            val playbackId = json.optString("playbackId")
            // A session is returned only with the stream ID and all three stream fields present.
            // sessionId may still be empty here.
            if (json.optString("streamId").isBlank() ||
                ingestServer.isBlank() || streamKey.isBlank() || playbackId.isBlank()
            ) {
                throw java.lang.IllegalStateException(
                    "BilliardHutch live session was missing stream details."
                )
            }
            // testMode defaults to true when the service omits it, while the other text fields
            // default to empty strings.
            BilliardHutchLiveSession(
                sessionId = json.optString("sessionId"),
                streamId = json.optString("streamId"),
                ingestServer = ingestServer,
                streamKey = streamKey,
                playbackId = playbackId,
                title = json.optString("title"),
                watchUrl = json.optString("watchUrl"),
                testMode = json.optBoolean("testMode", true),
                source = json.optString("source"),
                sourceId = json.optString("sourceId"),
                matchId = json.optString("matchId")
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun requestEndSession(
        idToken: String,
        session: BilliardHutchLiveSession
    ) {
        val endpoint = URL("$apiBaseUrl/api/live-end")
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $idToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            // The end request identifies the session by streamId and sessionId. sessionId may be
            // empty, because requestSession does not require it.
            val payload = JSONObject()
                .put("streamId", session.streamId)
                .put("sessionId", session.sessionId)
                .toString()
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val statusCode = connection.responseCode
            val json = parseJson(readResponse(connection, statusCode))
            if (statusCode !in 200..299) {
                throw IllegalStateException(
                    BilliardHutchLiveServiceError.message(
                        code = json.optString("code"),
                        error = json.optString("error"),
                        statusCode = statusCode,
                        fallbackServiceName = "BilliardHutch end-stream service"
                    )
                )
            }
            // A 2xx status alone is not enough: the body must carry ended true. A missing or
            // unparsable body counts as not ended, so the failure keeps the recovery record.
            if (!json.optBoolean("ended", false)) {
                throw IllegalStateException(
                    "BilliardHutch did not confirm that the live session ended."
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * errorStream can be null, for example when the server sent no body. That case yields an empty
     * string rather than an exception.
     */
    private fun readResponse(connection: HttpURLConnection, statusCode: Int): String {
        val stream = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Blank bodies become {} and malformed ones fall back to an empty object, so callers can
     * always use opt lookups and let the missing-field checks decide.
     */
    private fun parseJson(responseBody: String): JSONObject =
        runCatching { JSONObject(responseBody.ifBlank { "{}" }) }.getOrDefault(JSONObject())
}
