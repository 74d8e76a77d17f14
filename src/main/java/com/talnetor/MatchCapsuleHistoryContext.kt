/*
 * Immutable value describing where a match result came from and its competition setting; the
 * division defaults to OPEN and the text labels default to empty.
 */
package com.talnetor

data class MatchCapsuleHistoryContext(
    val source: PlayerMatchResultSource,
    val sourceId: String,
    val disciplineCode: String,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN,
    val countryCode: String,
    val formatLabel: String = "",
    val venue: String = "",
    val tableName: String = ""
)
