// Stand-in for the app's web back end (its hosts are not served here): the smart-table endpoint of the local replacement server.
package com.talnetor.localbackend

import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.talnetor.BilliardHutchSmartTableContract
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves a table QR locator through `smartTableLocators/{locator}`, the document the Smart Table
 * manager writes, to its table (a revoked locator answers active=false) and the playable
 * `matchAssignments` at that venue and table.
 */
internal object SmartTableService {
    fun resolve(exchange: HttpExchange) {
        if (!BackendReplies.requireMethod(exchange, "GET")) return
        val locator = BackendReplies.query(exchange)["locator"].orEmpty()
        BilliardHutchSmartTableContract.validateLocator(locator)?.let { message ->
            return BackendReplies.error(exchange, 400, message)
        }
        val database = FirebaseFirestore.getInstance()
        val document = database.collection("smartTableLocators").document(locator).get().result
        if (document == null || !document.exists()) {
            return BackendReplies.error(exchange, 404, "BilliardHutch table code is not registered.")
        }
        val venueId = document.getString("venueId").orEmpty()
        val tableId = document.getString("tableId").orEmpty()
        val table = JSONObject()
            .put("venueId", venueId)
            .put("tableId", tableId)
            .put("venueName", document.getString("venueName").orEmpty())
            .put("tableDisplayName", document.getString("tableDisplayName").orEmpty())
            .put("active", document.getBoolean("active") ?: false)
        document.getString("cameraProfileId")?.let { table.put("cameraProfileId", it) }

        val assignments = JSONArray()
        if (venueId.isNotBlank() && tableId.isNotBlank()) {
            database.collection("matchAssignments")
                .whereEqualTo("venueId", venueId)
                .whereEqualTo("tableId", tableId)
                .get().result
                ?.documents.orEmpty()
                .filter { it.getString("status") !in setOf("COMPLETE", "CANCELLED") }
                .forEach { assignment ->
                    assignments.put(
                        JSONObject()
                            .put("assignmentId", assignment.getString("assignmentId") ?: assignment.id)
                            .put("source", assignment.getString("source").orEmpty())
                            .put("sourceId", assignment.getString("sourceId").orEmpty())
                            .put("matchId", assignment.getString("matchId").orEmpty())
                            .put("playerOneId", assignment.getString("playerOneId").orEmpty())
                            .put("playerTwoId", assignment.getString("playerTwoId").orEmpty())
                            .put("status", assignment.getString("status").orEmpty()),
                    )
                }
        }
        BackendReplies.json(
            exchange,
            200,
            JSONObject()
                .put("locator", locator)
                .put("leagueId", document.getString("leagueId").orEmpty())
                .put("table", table)
                .put("assignedMatches", assignments),
        )
    }
}
