/*
 * Fetches the signed-in user's analytics summary from an HTTP service and maps it into a summary
 * object, reporting results through callbacks. Both public calls go through requestAuthorizedPath,
 * which gets a Firebase ID token, runs the blocking request on a new thread and posts success or a
 * failure message back through mainHandler. request performs the GET and turns a non-2xx status
 * into an exception that carries the server's "error" text. loadSummary then hands the JSON to
 * parseSummary. checkAccess only reports whether the probe request succeeded.
 */
package com.talnetor

import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class BilliardHutchAnalyticsSummaryClient(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val apiBaseUrl: String = "https://analytics-api.example"
) {
    /**
     * Bound to the main looper, so results from the worker thread reach callers on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reports true when the probe returns a 2xx response with a JSON body, and false for any
     * failure, including having no signed-in user; the payload is ignored.
     */
    fun checkAccess(onComplete: (Boolean) -> Unit) {
        requestAuthorizedPath(
            path = "/api/analytics-summary?probe=1",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) }
        )
    }

    fun loadSummary(
        windowDays: Int,
        onComplete: (HutchLabAnalyticsSummary?, String?) -> Unit
    ) {
        // The window is checked before any token or network work, so a rejected value never
        // reaches the server.
        if (!HutchLabAnalyticsSummaryContract.validWindow(windowDays)) {
            onComplete(null, "ANALYTICS WINDOW MUST BE 7 OR 30 DAYS")
            return
        }
        requestAuthorizedPath(
            path = "/api/analytics-summary?window=$windowDays",
            onSuccess = { payload ->
                runCatching { parseSummary(payload) }
                    .onSuccess { summary -> onComplete(summary, null) }
                    .onFailure {
                        // Any parse exception, such as a missing summary or a rejected window,
                        // becomes this single message and the cause is dropped.
                        onComplete(null, "ANALYTICS SUMMARY RESPONSE WAS INVALID")
                    }
            },
            onFailure = { message -> onComplete(null, message) }
        )
    }

    private fun requestAuthorizedPath(
        path: String,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // With no current user this fails at once on the caller's thread, unlike the other
        // failures, which arrive through the token listener or mainHandler.
        val user = auth.currentUser ?: run {
            onFailure("SIGN IN TO VIEW HUTCH LAB ANALYTICS")
            return
        }
        // Passing false lets Firebase reuse a cached token that is still valid instead of forcing
        // a refresh.
        user.getIdToken(false).addOnCompleteListener { tokenTask ->
            val idToken = if (tokenTask.isSuccessful) tokenTask.result?.token else null
            // A failed task or a blank token stops here, so no request is sent.
            if (!tokenTask.isSuccessful || idToken.isNullOrBlank()) {
                onFailure("BILLIARDHUTCH COULD NOT VERIFY ANALYTICS ACCESS")
                return@addOnCompleteListener
            }
            // Network work runs off the main thread; callbacks are delivered back on it.
            Thread {
                runCatching { request(path, idToken) }
                    .onSuccess { payload -> mainHandler.post { onSuccess(payload) } }
                    .onFailure { error ->
                        mainHandler.post {
                            // The exception message becomes the user-facing text, uppercased with
                            // Locale.ROOT and cut to 220 characters; for example "quota exceeded"
                            // becomes "QUOTA EXCEEDED". A null or blank message falls back to the
                            // generic text.
                            onFailure(
                                error.message
                                    ?.takeIf { it.isNotBlank() }
                                    ?.uppercase(Locale.ROOT)
                                    ?.take(220)
                                    ?: "ANALYTICS SUMMARY IS UNAVAILABLE"
                            )
                        }
                    }
            }.start()
        }
    }

    private fun request(path: String, idToken: String): JSONObject {
        // trimEnd stops a base ending in '/' and a path starting with '/' from joining as '//'.
        val connection = URL(apiBaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $idToken")
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            // Non-2xx responses read errorStream so the server's JSON error body can still be
            // parsed; a null stream is handled by the safe call.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // An empty or non-JSON body yields an empty object instead of throwing, so a 2xx
            // response may return {}.
            val json = runCatching { JSONObject(body ?: "{}") }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                // A 403 with body {"error":"forbidden"} throws "forbidden", while a 502 with an
                // HTML body throws "ANALYTICS SERVICE RETURNED 502".
                throw IllegalStateException(
                    json.optString("error").ifBlank { "ANALYTICS SERVICE RETURNED $status" }
                )
            }
            return json
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect()
        }
    }

    private fun parseSummary(payload: JSONObject): HutchLabAnalyticsSummary {
        // error() throws IllegalStateException, which the runCatching in loadSummary catches.
        val summary = payload.optJSONObject("summary") ?: error("SUMMARY MISSING")
        val windowDays = summary.optInt("windowDays")
        // optInt gives 0 for a missing key, and require throws IllegalArgumentException when
        // validWindow rejects the value.
        require(HutchLabAnalyticsSummaryContract.validWindow(windowDays))
        // A missing counts object makes every count 0.
        val counts = summary.optJSONObject("counts") ?: JSONObject()
        // An explicit JSON null gives null, and optDouble returns NaN for a missing or non-numeric
        // value, which isFinite also turns into null, as it does infinities.
        val completionPercent = if (summary.isNull("broadcastCompletionPercent")) {
            null
        } else {
            summary.optDouble("broadcastCompletionPercent").takeIf { it.isFinite() }
        }
        return HutchLabAnalyticsSummary(
            windowDays = windowDays,
            generatedAt = summary.optString("generatedAt"),
            counts = HutchLabAnalyticsCounts(
                appSessions = counts.safeCount("appSessions"),
                schedulePreviews = counts.safeCount("schedulePreviews"),
                scheduleWeeksSaved = counts.safeCount("scheduleWeeksSaved"),
                fixturesScheduled = counts.safeCount("fixturesScheduled"),
                myMatchesPublished = counts.safeCount("myMatchesPublished"),
                teamPairingsAdded = counts.safeCount("teamPairingsAdded"),
                teamLineupsLocked = counts.safeCount("teamLineupsLocked"),
                liveSessionsCreated = counts.safeCount("liveSessionsCreated"),
                liveSessionsEnded = counts.safeCount("liveSessionsEnded"),
                resultsFinalized = counts.safeCount("resultsFinalized")
            ),
            broadcastCompletionPercent = completionPercent
        )
    }

    /**
     * optInt yields 0 for missing or non-numeric keys, and negatives clamp to 0, so -3 becomes 0.
     */
    private fun JSONObject.safeCount(key: String): Int = optInt(key).coerceAtLeast(0)
}
