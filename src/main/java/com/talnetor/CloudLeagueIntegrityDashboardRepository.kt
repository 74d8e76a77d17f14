/*
 * Loads a league's integrity dashboard from Firestore for the league owner or a listed director
 * and merges match, rating-profile and review-signal documents into one snapshot with a row per
 * player. loadDashboard checks sign-in and the league id, reads the league document to check
 * access, then chains reads of the matches, integrityProfiles and integritySignals subcollections,
 * each started inside the previous completion listener. A failed match read ends with an error. A
 * failed profile or signal read falls back to an empty map and clears advancedEvidenceAvailable.
 * buildSnapshot groups everything by trimmed, uppercased player id, sorts the rows and counts
 * league-wide totals.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The FirebaseAuth and FirebaseFirestore singletons are the defaults, and other instances can be
 * passed in instead.
 */
class CloudLeagueIntegrityDashboardRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Asynchronous: each path calls onComplete once, with either a snapshot and a null error or a
     * null snapshot and an uppercase error message.
     */
    fun loadDashboard(
        leagueId: String,
        onComplete: (snapshot: HutchIntegrityDashboardSnapshot?, error: String?) -> Unit
    ) {
        val user = auth.currentUser
        if (user == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        if (leagueId.isBlank()) {
            onComplete(null, "LEAGUE ID IS REQUIRED")
            return
        }

        val leagueRef = database.collection(LEAGUES).document(leagueId)
        // A failed read and a missing league document both stop here; the exception's message wins
        // over the generic text when there is one.
        leagueRef.get().addOnCompleteListener { leagueTask ->
            if (!leagueTask.isSuccessful || !leagueTask.result.exists()) {
                onComplete(null, leagueTask.exception?.let(::friendlyMessage) ?: "LEAGUE NOT FOUND")
                return@addOnCompleteListener
            }

            val league = leagueTask.result
            val ownerUid = league.getString("ownerUid").orEmpty()
            // A missing or non-list field gives an empty list, and entries that are not strings
            // are dropped.
            val directorUids = (league.get("directorUids") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>()

            // Only the league owner or a uid listed in directorUids may read the evidence.
            if (user.uid != ownerUid && user.uid !in directorUids) {
                onComplete(null, "LEAGUE OPERATOR ACCESS REQUIRED")
                return@addOnCompleteListener
            }

            // Match evidence is required, so a failed read ends the load; the two reads after it
            // are optional.
            leagueRef.collection(MATCHES).get().addOnCompleteListener { matchesTask ->
                if (!matchesTask.isSuccessful) {
                    onComplete(null, matchesTask.exception?.let(::friendlyMessage) ?: "LEAGUE MATCH EVIDENCE LOAD FAILED")
                    return@addOnCompleteListener
                }

                // Documents with no id on either side are skipped by matchEvidenceFrom.
                val matches = matchesTask.result.documents.mapNotNull { document ->
                    document.matchEvidenceFrom()
                }

                leagueRef.collection(INTEGRITY_PROFILES).get().addOnCompleteListener { profilesTask ->
                    val profiles = if (profilesTask.isSuccessful) {
                        // If two profiles share a normalized id, associateBy keeps the last one.
                        profilesTask.result.documents
                            .mapNotNull { document -> document.ratingProfileFrom() }
                            .associateBy { it.playerId }
                    } else {
                        emptyMap()
                    }

                    leagueRef.collection(INTEGRITY_SIGNALS).get().addOnCompleteListener { signalsTask ->
                        // Keep only the most severe open signal per player.
                        val signals = if (signalsTask.isSuccessful) {
                            // A signal whose status is anything but exactly OPEN is dropped before
                            // grouping. For a player with open YELLOW and RED signals, RED
                            // (priority 4) is kept. When open signals share a level, maxByOrNull
                            // keeps the first one it meets.
                            signalsTask.result.documents
                                .mapNotNull { document -> document.reviewSignalFrom() }
                                .filter { signal -> signal.reviewStatus == REVIEW_STATUS_OPEN }
                                .groupBy { signal -> signal.playerId }
                                .mapNotNull { (_, playerSignals) ->
                                    playerSignals.maxByOrNull { signal -> reviewPriority(signal.level) }
                                }
                                .associateBy { it.playerId }
                        } else {
                            emptyMap()
                        }

                        // Advanced evidence counts as available only when both the profile read
                        // and the signal read succeeded.
                        onComplete(
                            buildSnapshot(
                                matches = matches,
                                profiles = profiles,
                                signals = signals,
                                advancedEvidenceAvailable = profilesTask.isSuccessful && signalsTask.isSuccessful
                            ),
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds player rows from match sides, then adds profile and signal data by the same
     * normalized id.
     */
    private fun buildSnapshot(
        matches: List<LiveIntegrityMatchEvidence>,
        profiles: Map<String, LiveIntegrityRatingProfile>,
        signals: Map<String, LiveIntegritySignal>,
        advancedEvidenceAvailable: Boolean
    ): HutchIntegrityDashboardSnapshot {
        // Insertion order matters only for ties left after every sort key, because sortedWith is
        // stable.
        val byPlayer = linkedMapOf<String, MutablePlayerAccumulator>()

        // Each match adds to both of its players. A blank side is skipped, so a one-sided match
        // counts for one player only.
        matches.forEach { match ->
            listOf(
                match.playerOneId to match.playerOneName,
                match.playerTwoId to match.playerTwoName
            ).forEach { (playerId, displayName) ->
                if (playerId.isBlank()) return@forEach
                val accumulator = byPlayer.buildSnapshotPlayer(playerId, displayName)
                accumulator.totalMatches += 1

                when (match.verificationStatus) {
                    HutchMatchVerificationStatus.VERIFIED_STREAMED -> accumulator.streamedMatches += 1
                    HutchMatchVerificationStatus.VERIFIED_PARTIAL -> accumulator.partialStreamMatches += 1
                    HutchMatchVerificationStatus.OPERATOR_VERIFIED -> accumulator.operatorVerifiedMatches += 1
                    HutchMatchVerificationStatus.SCORE_ONLY -> accumulator.scoreOnlyMatches += 1
                    HutchMatchVerificationStatus.PENDING -> accumulator.pendingMatches += 1
                }

                if (match.visionEvidenceReady) {
                    accumulator.visionEvidenceMatches += 1
                }
            }
        }

        // Players with only a profile or signal still get a row, with zero match counts and their
        // id as display name.
        profiles.keys.forEach { playerId ->
            byPlayer.buildSnapshotPlayer(playerId, playerId)
        }
        signals.keys.forEach { playerId ->
            byPlayer.buildSnapshotPlayer(playerId, playerId)
        }

        val players = byPlayer.values.map { accumulator ->
            val profile = profiles[accumulator.playerId]
            val signal = signals[accumulator.playerId]
            // Without a profile the rating fields stay null, and without a signal
            // supportingMatchCount is 0.
            HutchIntegrityPlayerEvidence(
                playerId = accumulator.playerId,
                displayName = accumulator.displayName,
                totalMatches = accumulator.totalMatches,
                streamedMatches = accumulator.streamedMatches,
                partialStreamMatches = accumulator.partialStreamMatches,
                operatorVerifiedMatches = accumulator.operatorVerifiedMatches,
                scoreOnlyMatches = accumulator.scoreOnlyMatches,
                pendingMatches = accumulator.pendingMatches,
                visionEvidenceMatches = accumulator.visionEvidenceMatches,
                hutchRating = profile?.overallRating,
                ratingConfidencePercent = profile?.confidencePercent,
                reviewLevel = signal?.level,
                reviewExplanation = signal?.explanation,
                supportingMatchCount = signal?.supportingMatchIds?.size ?: 0
            )
        }.sortedWith(
            compareByDescending<HutchIntegrityPlayerEvidence> { evidence ->
                reviewPriority(evidence.reviewLevel)
            }.thenByDescending { evidence ->
                evidence.scoreOnlyMatches
            }.thenBy { evidence ->
                evidence.streamCompliancePercent
            }.thenBy { evidence ->
                evidence.displayName.lowercase()
            }
        )

        // League totals count each match once. One VERIFIED_STREAMED match between A and B gives
        // streamedMatches 1 here, and 1 for each of A and B.
        return HutchIntegrityDashboardSnapshot(
            players = players,
            totalMatches = matches.size,
            streamedMatches = matches.count { it.verificationStatus == HutchMatchVerificationStatus.VERIFIED_STREAMED },
            partialStreamMatches = matches.count { it.verificationStatus == HutchMatchVerificationStatus.VERIFIED_PARTIAL },
            operatorVerifiedMatches = matches.count { it.verificationStatus == HutchMatchVerificationStatus.OPERATOR_VERIFIED },
            scoreOnlyMatches = matches.count { it.verificationStatus == HutchMatchVerificationStatus.SCORE_ONLY },
            pendingMatches = matches.count { it.verificationStatus == HutchMatchVerificationStatus.PENDING },
            visionEvidenceMatches = matches.count { it.visionEvidenceReady },
            advancedEvidenceAvailable = advancedEvidenceAvailable
        )
    }

    /**
     * Ids are trimmed and uppercased here so they match the keys of buildSnapshotPlayer. A missing
     * matchId falls back to the document id, an unknown or missing status becomes PENDING, and a
     * missing vision flag means false.
     */
    private fun DocumentSnapshot.matchEvidenceFrom(): LiveIntegrityMatchEvidence? {
        val playerOneId = getString("playerOneId").orEmpty().trim().uppercase()
        val playerTwoId = getString("playerTwoId").orEmpty().trim().uppercase()
        if (playerOneId.isBlank() && playerTwoId.isBlank()) return null

        return LiveIntegrityMatchEvidence(
            matchId = getString("matchId") ?: id,
            playerOneId = playerOneId,
            playerTwoId = playerTwoId,
            playerOneName = getString("playerOneName").orEmpty(),
            playerTwoName = getString("playerTwoName").orEmpty(),
            verificationStatus = enumValue(
                getString("verificationStatus"),
                HutchMatchVerificationStatus.PENDING
            ),
            visionEvidenceReady = getBoolean("visionEvidenceReady") ?: false
        )
    }

    /**
     * The player id falls back to the document id. Stored numbers are read as Long and narrowed
     * with toInt.
     */
    private fun DocumentSnapshot.ratingProfileFrom(): LiveIntegrityRatingProfile? {
        val playerId = (getString("playerId") ?: id).trim().uppercase()
        if (playerId.isBlank()) return null

        return LiveIntegrityRatingProfile(
            playerId = playerId,
            overallRating = getLong("overallRating")?.toInt(),
            confidencePercent = getLong("confidencePercent")?.toInt()
        )
    }

    /**
     * A signal needs both a player id and a non-blank explanation. An unknown or missing level
     * becomes GREEN, and reviewStatus is kept raw for the exact OPEN comparison.
     */
    private fun DocumentSnapshot.reviewSignalFrom(): LiveIntegritySignal? {
        val playerId = getString("playerId").orEmpty().trim().uppercase()
        val explanation = getString("explanation").orEmpty().trim()
        if (playerId.isBlank() || explanation.isBlank()) return null

        return LiveIntegritySignal(
            playerId = playerId,
            level = enumValue(
                getString("level"),
                HutchIntegrityReviewLevel.GREEN
            ),
            explanation = explanation,
            supportingMatchIds = (get("supportingMatchIds") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>(),
            reviewStatus = getString("reviewStatus").orEmpty()
        )
    }

    /**
     * Returns the accumulator for the normalized id and creates it on first use, taking the id as
     * its name if the given name is blank.
     */
    private fun MutableMap<String, MutablePlayerAccumulator>.buildSnapshotPlayer(
        playerId: String,
        displayName: String
    ): MutablePlayerAccumulator {
        val cleanPlayerId = playerId.trim().uppercase()
        val accumulator = getOrPut(cleanPlayerId) {
            MutablePlayerAccumulator(
                playerId = cleanPlayerId,
                displayName = displayName.trim().ifBlank { cleanPlayerId }
            )
        }
        // A name that is still the id placeholder gets replaced by a later non-blank name. If a
        // match with a blank name first creates AB12, a later match naming Sam renames it to Sam.
        if (accumulator.displayName == accumulator.playerId && displayName.isNotBlank()) {
            accumulator.displayName = displayName.trim()
        }
        return accumulator
    }

    /**
     * Ranks levels for signal selection and row sorting; no signal at all ranks lowest at 0.
     */
    private fun reviewPriority(level: HutchIntegrityReviewLevel?): Int {
        return when (level) {
            HutchIntegrityReviewLevel.RED -> 4
            HutchIntegrityReviewLevel.ORANGE -> 3
            HutchIntegrityReviewLevel.YELLOW -> 2
            HutchIntegrityReviewLevel.GREEN -> 1
            null -> 0
        }
    }

    /**
     * Matches enum constant names exactly and case-sensitively; null or unrecognised text returns
     * the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String?, fallback: T): T {
        return enumValues<T>().firstOrNull { it.name == raw } ?: fallback
    }

    /**
     * A missing or blank message gives the generic text; otherwise the message is uppercased and
     * cut to 180 characters.
     */
    private fun friendlyMessage(error: Throwable): String {
        return error.message
            ?.takeIf { it.isNotBlank() }
            ?.uppercase()
            ?.take(180)
            ?: "HUTCH INTEGRITY DASHBOARD LOAD FAILED"
    }

    /**
     * One parsed match document; either player id may be blank, but not both.
     */
    private data class LiveIntegrityMatchEvidence(
        val matchId: String,
        val playerOneId: String,
        val playerTwoId: String,
        val playerOneName: String,
        val playerTwoName: String,
        val verificationStatus: HutchMatchVerificationStatus,
        val visionEvidenceReady: Boolean
    )

    /**
     * Rating fields stay null when the document lacks them.
     */
    private data class LiveIntegrityRatingProfile(
        val playerId: String,
        val overallRating: Int?,
        val confidencePercent: Int?
    )

    /**
     * reviewStatus holds the raw stored text, which is filtered against REVIEW_STATUS_OPEN.
     */
    private data class LiveIntegritySignal(
        val playerId: String,
        val level: HutchIntegrityReviewLevel,
        val explanation: String,
        val supportingMatchIds: List<String>,
        val reviewStatus: String
    )

    /**
     * Mutable per-player counters filled while matches are scanned, then copied into
     * HutchIntegrityPlayerEvidence.
     */
    private data class MutablePlayerAccumulator(
        val playerId: String,
        var displayName: String,
        var totalMatches: Int = 0,
        var streamedMatches: Int = 0,
        var partialStreamMatches: Int = 0,
        var operatorVerifiedMatches: Int = 0,
        var scoreOnlyMatches: Int = 0,
        var pendingMatches: Int = 0,
        var visionEvidenceMatches: Int = 0
    )

    /**
     * Firestore collection names below the league document, plus the status text that marks an
     * open signal.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val MATCHES = "matches"
        const val INTEGRITY_PROFILES = "integrityProfiles"
        const val INTEGRITY_SIGNALS = "integritySignals"
        const val REVIEW_STATUS_OPEN = "OPEN"
    }
}
