/*
 * Turns the leagues collection into live, sorted lists of league summaries. Each observe method
 * checks sign-in, then attaches a snapshot listener that maps every document through summaryFrom,
 * drops invalid ones, sorts the rest and pushes a new state to the callback, errors included.
 * Callers must remove the returned registration to stop updates.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.util.Locale

/**
 * Reads league summaries from the shared league directory, capped at a fixed number of entries.
 */
class CloudLeagueDirectoryRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * The cap is applied by the query before client-side sorting, so sorting only ranks the
     * fetched documents.
     */
    private companion object {
        const val LEAGUES = "leagues"; const val MAX_VISIBLE_LEAGUES = 50L
    }

    fun observeAll(onChange: (CloudLeagueDirectoryState) -> Unit): ListenerRegistration? {
        // When signed out, the callback fires once with an error state and no listener is created,
        // so callers must handle a null registration.
        if (auth.currentUser == null) {
            onChange(CloudLeagueDirectoryState(loading = false, errorMessage = "SIGN IN REQUIRED"));
            return null
        }
        return database.collection(LEAGUES)
            .limit(MAX_VISIBLE_LEAGUES)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Messages are upper-cased with the root locale and cut to 160 characters. A
                    // null message falls back to the fixed text.
                    onChange(
                        CloudLeagueDirectoryState(
                            loading = false,
                            errorMessage = error.localizedMessage?.uppercase(Locale.ROOT)?.take(160)
                                ?: "LEAGUE DIRECTORY COULD NOT LOAD"
                        )
                    )
                    return@addSnapshotListener
                }
                // Status rank comes first, then case-insensitive name. An ACTIVE league named zeta
                // sorts before a REGISTRATION_OPEN league named Alpha.
                val leagues = snapshot?.documents.orEmpty().mapNotNull(::summaryFrom)
                    .sortedWith(compareBy<CloudLeagueSummary> { leagueStatusOrder(it.status) }
                        .thenBy { it.name.lowercase(Locale.ROOT) })
                onChange(CloudLeagueDirectoryState(leagues = leagues, loading = false))
            }
    }

    fun observeDirectedByCurrentUser(onChange: (CloudLeagueDirectoryState) -> Unit): ListenerRegistration? {
        val user = auth.currentUser ?: run {
            onChange(CloudLeagueDirectoryState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return null
        }
        // Only leagues whose directorUids array holds this uid match. Results are sorted by name
        // alone, not by status.
        return database.collection(LEAGUES)
            .whereArrayContains("directorUids", user.uid)
            .limit(MAX_VISIBLE_LEAGUES)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onChange(CloudLeagueDirectoryState(
                        loading = false,
                        errorMessage = error.localizedMessage?.uppercase(Locale.ROOT)?.take(160)
                            ?: "YOUR LEAGUES COULD NOT LOAD"))
                    return@addSnapshotListener
                }
                val leagues = snapshot?.documents.orEmpty().mapNotNull(::summaryFrom)
                    .sortedBy { it.name.lowercase(Locale.ROOT) }
                onChange(CloudLeagueDirectoryState(leagues = leagues, loading = false))
            }
    }

    private fun summaryFrom(document: DocumentSnapshot): CloudLeagueSummary? {
        // Documents with a missing name, or one shorter than two characters after trimming, are
        // skipped. The name itself is kept untrimmed.
        val name = document.getString("name")?.takeIf { it.trim().length >= 2 } ?: return null
        // A discipline code that canonicalizes to null also drops the document, so the list can be
        // shorter than the fetched count.
        val disciplineCode = CloudLeagueContract.canonicalDisciplineCode(
            document.getString("disciplineCode").orEmpty()
        ) ?: return null
        // Missing fields fall back as follows: leagueId to the document id, text fields to empty,
        // and defaultRaceTo to 7. Non-string director entries are discarded.
        return CloudLeagueSummary(
            leagueId = document.getString("leagueId") ?: document.id,
            name = name,
            countryCode = document.getString("countryCode").orEmpty(),
            regionCode = document.getString("regionCode").orEmpty(),
            city = document.getString("city").orEmpty(),
            timeZoneId = document.getString("timeZoneId").orEmpty(),
            disciplineCode = disciplineCode,
            participantType = enumValue(document.getString("participantType"), CloudLeagueParticipantType.TEAM),
            competitionDivision = enumValue(document.getString("competitionDivision"), WorldCompetitionDivision.OPEN),
            juniorPolicyId = document.getString("juniorPolicyId"),
            defaultRaceTo = document.getLong("defaultRaceTo")?.toInt() ?: 7,
            status = enumValue(document.getString("status"), CloudLeagueStatus.DRAFT),
            ownerUid = document.getString("ownerUid").orEmpty(),
            directorUids = (document.get("directorUids") as? List<*>).orEmpty().mapNotNull { it as? String }
        )
    }

    /**
     * Lower numbers sort first in observeAll. A new status needs a branch here, because the when
     * must be exhaustive.
     */
    fun leagueStatusOrder(status: CloudLeagueStatus): Int = when (status) {
        CloudLeagueStatus.ACTIVE -> 0; CloudLeagueStatus.REGISTRATION_OPEN -> 1
        CloudLeagueStatus.PLAYOFFS -> 2; CloudLeagueStatus.DRAFT -> 3
        CloudLeagueStatus.COMPLETE -> 4; CloudLeagueStatus.CANCELLED -> 5
    }

    /**
     * Matches the stored string against constant names exactly and case-sensitively. Null or
     * unknown values, such as active, return the fallback.
     */
    private fun <T : Enum<T>> enumValue(raw: String?, fallback: T): T =
        fallback.declaringJavaClass.enumConstants?.firstOrNull { it.name == raw } ?: fallback
}
