/*
 * Loads and saves match verification data for the operators of one league in Firestore.
 * loadMatches checks sign-in and the league id, then reads the league document to confirm the
 * caller is its owner or a listed director. Only after that does it read the league's matches
 * subcollection, turn each document into a row with defaults, and sort the rows. saveVerification
 * hands an operator's edits to the integrity repository, keyed by the row's match id.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import java.util.Locale

class CloudLeagueMatchVerificationDeskRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val integrityRepository: CloudLeagueIntegrityRepository = CloudLeagueIntegrityRepository(auth, database)
) {
    /**
     * onComplete is called once: either with rows and a null error, or with a null list and a
     * message.
     */
    fun loadMatches(
        leagueId: String,
        onComplete: (List<LeagueMatchVerificationRow>?, String?) -> Unit
    ) {
        val currentUser = auth.currentUser ?: return onComplete(null, "SIGN IN REQUIRED")
        if (leagueId.isBlank()) return onComplete(null, "LEAGUE ID IS REQUIRED")

        val leagueRef = database.collection(LEAGUES).document(leagueId)
        leagueRef.get().addOnCompleteListener { leagueTask ->
            if (!leagueTask.isSuccessful || !leagueTask.result.exists()) {
                onComplete(
                    null,
                    leagueTask.exception?.let(::friendlyMessage)
                        ?: "LEAGUE NOT FOUND"
                )
                return@addOnCompleteListener
            }

            val snapshot = leagueTask.result
            val ownerUid = snapshot.getString("ownerUid").orEmpty()
            // A non-list value gives an empty list and non-string entries are dropped, so a
            // malformed field leaves only the owner with access.
            val directorUids = (snapshot.get("directorUids") as? List<*>)
                .orEmpty()
                .mapNotNull { it as? String }
            if (currentUser.uid != ownerUid && currentUser.uid !in directorUids) {
                onComplete(null, "LEAGUE OPERATOR ACCESS REQUIRED")
                return@addOnCompleteListener
            }

            leagueRef.collection(MATCHES).get().addOnCompleteListener { matchTask ->
                if (!matchTask.isSuccessful) {
                    onComplete(null, matchTask.exception?.let(::friendlyMessage) ?: "MATCH LIST LOAD FAILED")
                    return@addOnCompleteListener
                }

                // Least verified matches first, then by player names.
                val rows = matchTask.result
                    .documents
                    .mapNotNull(::rowFrom)
                    .sortedWith(
                        compareBy<LeagueMatchVerificationRow> { verificationPriority(it.verificationStatus) }
                            .thenBy { it.playerOneName.lowercase(Locale.ROOT) }
                            .thenBy { it.playerTwoName.lowercase(Locale.ROOT) }
                    )
                // For example, a SCORE_ONLY row for alice sorts after a PENDING row for zed,
                // because rank 1 comes after rank 0. Two PENDING rows then order by player-one
                // name and then player-two name, ignoring case.
                onComplete(rows, null)
            }
        }
    }

    /**
     * Only matchId is taken from the row; the status, links, note and evidence flag come from the
     * separate arguments.
     */
    fun saveVerification(
        leagueId: String,
        row: LeagueMatchVerificationRow,
        verificationStatus: HutchMatchVerificationStatus,
        streamUrl: String,
        recordingReference: String,
        operatorNote: String,
        visionEvidenceReady: Boolean,
        onComplete: (String?) -> Unit
    ) {
        integrityRepository.updateMatchVerification(
            leagueId = leagueId,
            input = HutchMatchVerificationInput(
                matchId = row.matchId,
                status = verificationStatus,
                streamUrl = streamUrl,
                recordingReference = recordingReference,
                operatorNote = operatorNote,
                visionEvidenceReady = visionEvidenceReady
            ),
            onComplete = onComplete
        )
    }

    /**
     * A stored matchId field takes precedence over the document id, and a blank stored value
     * causes the document to be skipped. Missing names become PLAYER ONE and PLAYER TWO.
     */
    private fun rowFrom(snapshot: DocumentSnapshot): LeagueMatchVerificationRow? {
        val matchId = snapshot.getString("matchId") ?: snapshot.id
        if (matchId.isBlank()) return null
        return LeagueMatchVerificationRow(
            matchId = matchId,
            playerOneName = snapshot.getString("playerOneName").orEmpty().ifBlank { "PLAYER ONE" },
            playerTwoName = snapshot.getString("playerTwoName").orEmpty().ifBlank { "PLAYER TWO" },
            venue = snapshot.getString("venue").orEmpty(),
            tableName = snapshot.getString("tableName").orEmpty(),
            status = snapshot.getString("status").enumValue(CloudLeagueMatchStatus.SCHEDULED),
            verificationStatus = snapshot.getString("verificationStatus")
                .enumValue(HutchMatchVerificationStatus.PENDING),
            streamUrl = snapshot.getString("streamUrl").orEmpty(),
            recordingReference = snapshot.getString("recordingReference").orEmpty(),
            operatorNote = snapshot.getString("operatorVerificationNote").orEmpty(),
            visionEvidenceReady = snapshot.getBoolean("visionEvidenceReady") ?: false
        )
    }

    /**
     * Lower ranks sort first. This when expression must cover every status, so adding an enum
     * value fails compilation here until it is given a rank.
     */
    private fun verificationPriority(status: HutchMatchVerificationStatus): Int = when (status) {
        HutchMatchVerificationStatus.PENDING -> 0
        HutchMatchVerificationStatus.SCORE_ONLY -> 1
        HutchMatchVerificationStatus.VERIFIED_PARTIAL -> 2
        HutchMatchVerificationStatus.OPERATOR_VERIFIED -> 3
        HutchMatchVerificationStatus.VERIFIED_STREAMED -> 4
    }

    /**
     * Compares the stored text to constant names exactly and case-sensitively; null or unknown
     * text, such as pending in lower case, returns the fallback.
     */
    private inline fun <reified T : Enum<T>> String?.enumValue(fallback: T): T =
        T::class.java.enumConstants?.firstOrNull { it.name == this } ?: fallback

    /**
     * Uppercases the message with Locale.ROOT and cuts it to 180 characters; a null or blank
     * message gives the fixed default.
     */
    private fun friendlyMessage(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)?.take(180)
            ?: "MATCH VERIFICATION REQUEST FAILED"

    private companion object {
        const val LEAGUES = "leagues"
        const val MATCHES = "matches"
    }
}
