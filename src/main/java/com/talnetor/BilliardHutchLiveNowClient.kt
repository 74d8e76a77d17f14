/*
 * Fetches one page of live streams from an HTTP JSON endpoint on a background thread and hands the
 * parsed result to a callback on the Android main thread. loadLiveStreams clamps the paging
 * arguments and then calls requestLiveStreams, which makes the blocking GET and turns each usable
 * stream object into a BilliardHutchLiveNowStream inside a BilliardHutchLiveNowResult. Any
 * exception along the way becomes an error message instead of a result. The main-looper Handler is
 * the only state the calls share.
 */
package com.talnetor

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class BilliardHutchLiveNowClient(private val apiBaseUrl: String = "https://live-scores.example") {
    /**
     * Bound to the main looper, so onComplete runs on the UI thread no matter which worker thread
     * finished the request.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Exactly one callback argument is non-null: the result on success, or an error message on
     * failure.
     */
    fun loadLiveStreams(
        page: Int = 1,
        limit: Int = DEFAULT_PAGE_SIZE,
        onComplete: (BilliardHutchLiveNowResult?, String?) -> Unit
    ) {
        // Page 0 or -3 becomes 1; a limit of 500 becomes 100 and 0 becomes 1, so the query string
        // always carries usable paging values.
        val safePage = page.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, MAX_PAGE_SIZE)
        // Each call starts its own thread, so overlapping calls may complete in any order.
        thread {
            // Network errors, JSON errors and the HTTP-status exception below are all caught here,
            // so the worker thread never dies with an uncaught exception.
            val result = runCatching { requestLiveStreams(safePage, safeLimit) }
            mainHandler.post {
                result.fold(
                    onSuccess = { onComplete(it, null) },
                    onFailure = { onComplete(null, it.message ?: "Unable to load BilliardHutch Live matches.") }
                )
            }
        }
    }

    /**
     * Blocking call, so it has to run off the main thread, where Android forbids network access.
     */
    private fun requestLiveStreams(page: Int, limit: Int): BilliardHutchLiveNowResult {
        val endpoint = "$apiBaseUrl/api/live-now?page=$page&limit=$limit"
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")

            val statusCode = connection.responseCode
            // For non-2xx codes the body is read from errorStream, since inputStream throws on
            // error statuses. A missing or blank body becomes "{}", so parsing still succeeds.
            val responseText = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
                .ifBlank { "{}" }
            // A non-JSON body throws here, and that exception's message becomes the failure text.
            val payload = JSONObject(responseText)
            if (statusCode !in 200..299) {
                // For example, a 503 whose body is {"error":"maintenance"} fails with
                // "maintenance", while a 404 with an empty body fails with "BilliardHutch Live
                // returned 404."
                throw IllegalStateException(payload.optString("error").ifBlank {
                    "BilliardHutch Live returned $statusCode."
                })
            }

            // If the streams key is missing, the result has an empty list and no failure.
            val streamsArray = payload.optJSONArray("streams") ?: JSONArray()
            val streams = buildList {
                for (index in 0 until streamsArray.length()) {
                    // Entries that are not objects, or that lack a playbackId or a watchUrl, are
                    // skipped, so every returned stream has both.
                    val item = streamsArray.optJSONObject(index) ?: continue
                    val playbackId = item.optString("playbackId")
                    val watchUrl = item.optString("watchUrl")
                    if (playbackId.isBlank() || watchUrl.isBlank()) {
                        continue
                    }
                    add(
                        BilliardHutchLiveNowStream(
                            streamId = item.optString("streamId"),
                            playbackId = playbackId,
                            sessionId = item.optString("sessionId"),
                            title = item.optString("title").ifBlank { "BilliardHutch Live Match" },
                            playerOne = item.optString("playerOne"),
                            playerTwo = item.optString("playerTwo"),
                            game = item.optString("game"),
                            // Only two-letter country codes are kept; anything else becomes empty.
                            countryCode = item.optString("countryCode")
                                .trim()
                                .uppercase(Locale.ROOT)
                                .takeIf { it.matches(Regex("[A-Z]{2}")) }
                                .orEmpty(),
                            race = item.optString("race"),
                            table = item.optString("table"),
                            kind = item.optString("kind").ifBlank { "match" },
                            source = item.optString("source"),
                            sourceId = item.optString("sourceId"),
                            matchId = item.optString("matchId"),
                            status = item.optString("status").ifBlank { "active" },
                            createdAt = item.optLong("createdAt"),
                            testMode = item.optBoolean("testMode"),
                            watchUrl = watchUrl,
                            matchKey = item.optString("matchKey"),
                            official = item.optBoolean("official"),
                            officialLabel = item.optString("officialLabel"),
                            scoreOne = item.optNonNegativeInt("scoreOne"),
                            scoreTwo = item.optNonNegativeInt("scoreTwo"),
                            matchState = item.optString("matchState")
                        )
                    )
                }
            }
            // Paging values echoed by the server fall back to the requested ones when absent and
            // are clamped the same way as the request. generatedAt falls back to the device clock.
            return BilliardHutchLiveNowResult(
                configured = payload.optBoolean("configured"),
                generatedAt = payload.optLong("generatedAt", System.currentTimeMillis()),
                page = payload.optInt("page", page).coerceAtLeast(1),
                limit = payload.optInt("limit", limit).coerceIn(1, MAX_PAGE_SIZE),
                hasMore = payload.optBoolean("hasMore"),
                streams = streams
            )
        } finally {
            // Runs on success and on every thrown failure, so the connection is always released.
            connection.disconnect()
        }
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 12
        const val MAX_PAGE_SIZE = 100
    }
}
