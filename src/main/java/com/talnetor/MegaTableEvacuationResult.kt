/*
 * Groups a table evacuation's updated matches, released match IDs and audit message.
 */
package com.talnetor

data class MegaTableEvacuationResult(
    val updatedMatches: List<MegaTableMatch>,
    val releasedMatchIds: List<String>,
    val auditMessage: String
)
