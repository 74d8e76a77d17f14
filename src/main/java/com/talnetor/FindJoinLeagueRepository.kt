/*
 * Searches Firestore for open player leagues in a country and region and loads the divisions of a
 * chosen league, reporting each result through a callback instead of a return value. Both public
 * methods first check for a signed-in user and usable input, then run one Firestore read whose
 * completion listener maps each document to a model and drops any document that fails to map. A
 * failed read becomes an uppercase message of at most 180 characters. The methods share no state
 * beyond the auth and database handles, so they can be called in any order.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class FindJoinLeagueRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * Calls onComplete exactly once: at once with an error if nobody is signed in or validate
     * returns a message, otherwise when the read completes.
     */
    fun search(
        query: FindJoinLeagueQuery,
        onComplete: (FindJoinLeagueSearchState) -> Unit,
    ) {
        if (auth.currentUser == null) {
            onComplete(FindJoinLeagueSearchState(errorMessage = "SIGN IN REQUIRED"))
            return
        }
        FindJoinLeagueContract.validate(query)?.let { message ->
            onComplete(FindJoinLeagueSearchState(errorMessage = message))
            return
        }

        // Equality filters compare exactly, so the codes are normalized before they are used in
        // them.
        val country = CloudLeagueContract.normalizeCountry(query.countryCode)
        val region = CloudLeagueContract.normalizeRegion(query.regionCode)

        // Only registration-open PLAYER leagues in the OPEN division match, ordered by city and
        // then nameSearch.
        val openLeagues = database.collection(LEAGUES)
            .whereEqualTo("status", "REGISTRATION_OPEN")
            .whereEqualTo("participantType", "PLAYER")
            .whereEqualTo("competitionDivision", "OPEN")
            .whereEqualTo("countryCode", country)
            .whereEqualTo("regionCode", region)
            .orderBy("city")
            .orderBy("nameSearch")
        // The city is matched on the client, so a city search reads the whole region before the
        // limit is applied.
        (if (query.city.isBlank()) openLeagues.limit(query.limit.toLong()) else openLeagues)
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    onComplete(
                        FindJoinLeagueSearchState(
                            errorMessage = task.exception.friendlyMessage(),
                        )
                    )
                    return@addOnCompleteListener
                }
                // Documents that fail to map are dropped silently, so fewer leagues than the limit
                // can come back even with a blank city; the list then goes to visibleResults with
                // the query.
                val leagues = task.result
                    .documents
                    .mapNotNull { document -> document.toLeagueSummaryOrNull() }
                onComplete(
                    FindJoinLeagueSearchState(
                        leagues = FindJoinLeagueContract.visibleResults(leagues, query),
                    )
                )
            }
    }

    /**
     * Trimming the id keeps stray whitespace from addressing a different document path.
     */
    fun loadDivisions(
        leagueId: String,
        onComplete: (FindJoinLeagueDivisionState) -> Unit,
    ) {
        if (auth.currentUser == null) {
            onComplete(FindJoinLeagueDivisionState(errorMessage = "SIGN IN REQUIRED"))
            return
        }
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onComplete(FindJoinLeagueDivisionState(errorMessage = "LEAGUE ID IS REQUIRED"))
            return
        }

        database.collection(LEAGUES)
            .document(cleanLeagueId)
            .collection(DIVISIONS)
            .limit(MAX_DIVISIONS)
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    onComplete(
                        FindJoinLeagueDivisionState(
                            errorMessage = task.exception.friendlyMessage(),
                        )
                    )
                    return@addOnCompleteListener
                }
                // The query has no orderBy, so sorting happens here and ignores case, for example
                // "boston" before "Chicago".
                val divisions = task.result
                    .documents
                    .mapNotNull { document -> document.toDivisionRecordOrNull() }
                    .sortedWith(
                        compareBy<CloudLeagueDivisionRecord> { it.city.lowercase() }
                            .thenBy { it.divisionName.lowercase() }
                    )
                onComplete(FindJoinLeagueDivisionState(divisions = divisions))
            }
    }

    /**
     * Returns null if the trimmed name is shorter than 2 characters, the discipline code is not
     * canonical, or any enum field does not match a constant name; other fields fall back to empty
     * strings, the document id, or a race-to of 7.
     */
    private fun DocumentSnapshot.toLeagueSummaryOrNull(): CloudLeagueSummary? {
        val name = getString("name")?.trim()?.takeIf { it.length >= 2 } ?: return null
        val discipline = CloudLeagueContract.canonicalDisciplineCode(
            getString("disciplineCode") ?: ""
        ) ?: return null
        val status = enumValue<CloudLeagueStatus>(getString("status")) ?: return null
        val participantType = enumValue<CloudLeagueParticipantType>(
            getString("participantType")
        ) ?: return null
        val competitionDivision = enumValue<WorldCompetitionDivision>(
            getString("competitionDivision")
        ) ?: return null
        return CloudLeagueSummary(
            leagueId = getString("leagueId") ?: id,
            name = name,
            countryCode = getString("countryCode").orEmpty(),
            regionCode = getString("regionCode").orEmpty(),
            city = getString("city").orEmpty(),
            timeZoneId = getString("timeZoneId").orEmpty(),
            disciplineCode = discipline,
            participantType = participantType,
            competitionDivision = competitionDivision,
            juniorPolicyId = getString("juniorPolicyId"),
            defaultRaceTo = getLong("defaultRaceTo")?.toInt() ?: 7,
            status = status,
            ownerUid = getString("ownerUid").orEmpty(),
            directorUids = (get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty(),
        )
    }

    /**
     * Only a non-blank divisionName is required; maxParticipants defaults to 64 and divisionId to
     * the document id.
     */
    private fun DocumentSnapshot.toDivisionRecordOrNull(): CloudLeagueDivisionRecord? {
        val name = getString("divisionName")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return CloudLeagueDivisionRecord(
            divisionId = getString("divisionId") ?: id,
            divisionName = name,
            regionCode = getString("regionCode").orEmpty(),
            city = getString("city").orEmpty(),
            maxParticipants = getLong("maxParticipants")?.toInt() ?: 64,
        )
    }

    /**
     * Matching is exact and case-sensitive, so null or "open" gives null rather than a constant
     * named OPEN.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String?): T? =
        enumValues<T>().firstOrNull { it.name == raw }

    /**
     * A null exception or a blank message gives the fallback text, which division loads also use;
     * a 300-character message is uppercased and cut to its first 180 characters.
     */
    private fun Throwable?.friendlyMessage(): String =
        this?.message
            ?.takeIf { it.isNotBlank() }
            ?.uppercase()
            ?.take(180)
            ?: "LEAGUE SEARCH COULD NOT LOAD"

    private companion object {
        const val LEAGUES = "leagues"
        const val DIVISIONS = "divisions"
        /**
         * With more than 100 divisions, only the first 100 in Firestore's default document-id
         * order are read, before the client-side sort.
         */
        const val MAX_DIVISIONS = 100L
    }
}
