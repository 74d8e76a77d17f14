/*
 * Runs one of three Firestore queries on the players collection, chosen by
 * CloudPlayerSearchContract from the raw query text, and reports the outcome asynchronously
 * through a callback. Each returned document is turned into a GlobalLeaguePlayer by playerFrom,
 * which drops documents without an id or display name and fills other missing fields with
 * defaults. Failures become a short user-facing message alongside an empty list.
 */
package com.talnetor

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudPlayerSearchRepository(
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    fun searchPlayers(
        query: String,
        onComplete: (List<GlobalLeaguePlayer>, String?) -> Unit
    ) {
        // Every branch caps the result at RESULT_LIMIT, so the sort applied later only reorders
        // that one page.
        val firestoreQuery = when (CloudPlayerSearchContract.mode(query)) {
            CloudPlayerSearchMode.DEFAULT_PAGE -> database
                .collection(PLAYERS)
                .orderBy(DISPLAY_NAME_SEARCH)
                .limit(CloudPlayerSearchContract.RESULT_LIMIT)
            // startAt and endAt on the same ordered field give an inclusive range, so prefix "al"
            // matches "alex" but not "am".
            CloudPlayerSearchMode.NAME_PREFIX -> {
                val normalizedPrefix = CloudPlayerSearchContract.normalizedNamePrefix(query)
                database
                    .collection(PLAYERS)
                    .orderBy(DISPLAY_NAME_SEARCH)
                    .startAt(normalizedPrefix)
                    // High private-use character closes the prefix range
                    .endAt(normalizedPrefix + "\uf8ff")
                    .limit(CloudPlayerSearchContract.RESULT_LIMIT)
            }
            CloudPlayerSearchMode.PLAYER_ID -> database
                .collection(PLAYERS)
                .whereEqualTo(PLAYER_ID, CloudPlayerSearchContract.normalizedPlayerId(query))
                .limit(CloudPlayerSearchContract.RESULT_LIMIT)
        }
        firestoreQuery
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // Callers always receive a list, empty on failure, so the message is the only
                    // failure signal.
                    onComplete(emptyList(), friendlyMessage(task.exception))
                    return@addOnCompleteListener
                }
                // Sorting happens locally by lowercased displayName, because the query orders by
                // displayNameSearch or, for an id match, not at all. Documents that playerFrom
                // rejects shrink the page below the limit.
                val players = task.result
                    ?.documents
                    .orEmpty()
                    .mapNotNull { document -> playerFrom(document) }
                    .sortedBy { player -> player.displayName.lowercase(Locale.US) }
                onComplete(players, null)
            }
    }

    private fun playerFrom(document: DocumentSnapshot): GlobalLeaguePlayer? {
        val playerId = document.getString("playerId") ?: return null
        val displayName = document.getString("displayName") ?: return null
        // Role strings that match no GlobalPlayerRole name are dropped. If none remain, including
        // when the field is missing or not a list, the role set becomes just PLAYER.
        val roles = (document.get("roles") as? List<*>)
            .orEmpty()
            .mapNotNull { role -> runCatching { GlobalPlayerRole.valueOf(role.toString()) }.getOrNull() }
            .toSet()
            .ifEmpty { setOf(GlobalPlayerRole.PLAYER) }
        return GlobalLeaguePlayer(
            playerId = playerId,
            displayName = displayName,
            city = document.getString("city").orEmpty(),
            regionCode = document.getString("regionCode").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            rating = document.getLong("rating")?.toInt() ?: 0,
            identityVerification = enumValue(document.getString("identityVerification"), IdentityVerification.UNVERIFIED),
            eligibility = enumValue(document.getString("eligibility"), PlayerEligibility.REVIEW_REQUIRED),
            ratingVerified = document.getBoolean("ratingVerified") ?: false,
            matchHistoryVerified = document.getBoolean("matchHistoryVerified") ?: false,
            roles = roles
        )
    }

    /**
     * enumValueOf needs the exact constant name, so a differently cased string, like a null,
     * yields the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T =
        value
            ?.let { candidate -> runCatching { enumValueOf<T>(candidate) }.getOrNull() }
            ?: fallback

    /**
     * Checks run in order, so a message mentioning both network and permission gets the network
     * text. A null error gives a blank message and the unavailable text. Otherwise the first 160
     * characters are shown uppercased.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val message = error?.localizedMessage.orEmpty()
        return when {
            message.lowercase(Locale.ROOT).contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            message.lowercase(Locale.ROOT).contains("permission") -> "PLAYER SEARCH PERMISSION SETUP REQUIRED"
            message.isBlank() -> "PLAYER SEARCH TEMPORARILY UNAVAILABLE"
            else -> message.take(160).uppercase(Locale.ROOT)
        }
    }

    private companion object {
        const val PLAYERS = "players"
        const val PLAYER_ID = "playerId"
        const val DISPLAY_NAME_SEARCH = "displayNameSearch"
    }
}
