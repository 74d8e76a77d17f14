/*
 * Turns a scanned table locator into table details by calling a remote JSON service on a
 * background thread and handing the outcome back on the main looper. resolve first checks the
 * locator synchronously. It then starts a worker thread that runs requestResolve and posts either
 * the table or the failure message to mainHandler. requestResolve reads the status and body
 * through readResponse. It then checks, in order, the status, the echoed locator, the table
 * object, the contract rules and the active flag, and throws at the first check that fails.
 */
package com.talnetor

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class BilliardHutchSmartTableClient(
    private val apiBaseUrl: String = "https://poolhall.example"
) {
    /**
     * Bound to the main looper, so every network result reaches onComplete on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun resolve(
        link: BilliardHutchSmartTableLink,
        onComplete: (BilliardHutchResolvedTable?, String?) -> Unit
    ) {
        // An invalid locator short-circuits with no network call, and onComplete then runs
        // synchronously on the caller's thread rather than through mainHandler.
        val validationError = BilliardHutchSmartTableContract.validateLocator(link.publicLocator)
        if (validationError != null) {
            onComplete(null, validationError)
            return
        }

        Thread {
            // Any exception from the request, parsing or validation becomes a failure whose
            // message is passed to onComplete, with a generic fallback when the message is null.
            val result = runCatching { requestResolve(link.publicLocator) }
            mainHandler.post {
                result
                    .onSuccess { table -> onComplete(table, null) }
                    .onFailure { error ->
                        onComplete(null, error.message ?: "Unable to resolve BilliardHutch table.")
                    }
            }
        }.start()
    }

    private fun requestResolve(locator: String): BilliardHutchResolvedTable {
        val encodedLocator = URLEncoder.encode(locator, Charsets.UTF_8.name())
        val connection = URL("$apiBaseUrl/api/smart-table?locator=$encodedLocator")
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request; the status then decides which stream
            // readResponse uses.
            val statusCode = connection.responseCode
            val responseText = readResponse(connection, statusCode)
            // An empty or non-JSON body becomes an empty object, so for example a 503 with an HTML
            // body still yields the message "service returned 503."
            val json = runCatching { JSONObject(responseText) }.getOrDefault(JSONObject())
            if (statusCode !in 200..299) {
                throw IllegalStateException(
                    json.optString("error").ifBlank {
                        "BilliardHutch table service returned $statusCode."
                    }
                )
            }

            // The server must echo exactly the locator that was sent; a different or missing
            // locator is rejected.
            if (json.optString("locator") != locator) {
                throw IllegalStateException("BilliardHutch table response did not match the scanned code.")
            }

            val table = json.optJSONObject("table")
                ?: throw IllegalStateException("BilliardHutch table response was incomplete.")
            val resolved = BilliardHutchResolvedTable(
                publicLocator = locator,
                venueId = table.optString("venueId"),
                tableId = table.optString("tableId"),
                venueName = table.optString("venueName"),
                tableDisplayName = table.optString("tableDisplayName"),
                active = table.optBoolean("active", false),
                cameraProfileId = table.optString("cameraProfileId").ifBlank { null }
            )
            BilliardHutchSmartTableContract.validateResolvedTable(resolved)?.let { error ->
                throw IllegalStateException(error)
            }
            if (!resolved.active) {
                throw IllegalStateException("BilliardHutch table is not active.")
            }
            return resolved
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect()
        }
    }

    private fun readResponse(connection: HttpURLConnection, statusCode: Int): String {
        // Non-2xx bodies come from errorStream, which can be null; the null-safe chain then yields
        // an empty string.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
    }
}
