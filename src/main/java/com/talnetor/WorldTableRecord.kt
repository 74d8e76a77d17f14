/*
 * Ties a table to an event; room and live session may be null.
 */
package com.talnetor

data class WorldTableRecord(
    val tableId: String,
    val eventId: String,
    val roomId: String? = null,
    val displayName: String,
    val liveSessionId: String? = null
)
