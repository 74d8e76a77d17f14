/*
 * Checks the preconditions for activating a player fixture: each check returns null on success or
 * an upper-case error message, and the match id is derived from the fixture id.
 */
package com.talnetor

object CloudLeaguePlayerFixtureActivationContract {
    fun matchIdForFixture(fixtureId: String): String = CloudLeagueContract.safeDocumentId(fixtureId.trim())

    fun validateLeagueStatus(status: CloudLeagueStatus): String? =
        if (status == CloudLeagueStatus.ACTIVE || status == CloudLeagueStatus.PLAYOFFS) {
            null
        } else {
            "LEAGUE MUST BE ACTIVE OR IN PLAYOFFS"
        }

    fun validateParticipantType(type: CloudLeagueParticipantType): String? =
        when (type) {
            CloudLeagueParticipantType.PLAYER -> null
            CloudLeagueParticipantType.TEAM -> "TEAM FIXTURE REQUIRES THE TEAM LINEUP FLOW"
        }

    fun validateTables(tableNames: List<String>): String? {
        // Blank names are dropped before counting, so [" A ", ""] passes but an empty list fails.
        val clean = tableNames.map(String::trim).filter(String::isNotBlank)
        return if (clean.size == 1) null else "PLAYER FIXTURE REQUIRES EXACTLY ONE TABLE"
    }
}
