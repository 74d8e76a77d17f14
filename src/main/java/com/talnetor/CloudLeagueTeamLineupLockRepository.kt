/*
 * Locks a team fixture's lineup inside one Firestore transaction, so all the checks and the final
 * write see the same snapshot of the data. The transaction reads the league, the fixture, every
 * child match and, for real eight-ball leagues, both team documents. Each failed check throws an
 * IllegalStateException, which aborts the transaction without writing anything. Only when every
 * check passes is the fixture updated to READY with lineupLocked set. The result reaches the
 * caller through one completion callback, never as a return value.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * DIRECTOR-ONLY TEAM FIXTURE LINEUP LOCK.
 *
 * Marks a team fixture READY only after verifying its child-match count, child-match identities,
 * pairing slots and, for real eight-ball leagues, the team-night lineup against both rosters.
 */
class CloudLeagueTeamLineupLockRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Reports the outcome once through onComplete: the locked child-match count with a null
     * message on success, or a null count with an uppercase message on failure.
     */
    fun lockLineup(
        leagueId: String,
        fixtureId: String,
        onComplete: (Int?, String?) -> Unit
    ) {
        // Fails before any read when no user is signed in, because the director check below
        // compares against this user's uid.
        val user = auth.currentUser ?: run {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        // The trimmed IDs are used both to build document paths and for the identity comparisons
        // further down.
        val cleanLeagueId = leagueId.trim()
        val cleanFixtureId = fixtureId.trim()
        if (cleanLeagueId.isBlank() || cleanFixtureId.isBlank()) {
            onComplete(null, "LEAGUE AND FIXTURE ARE REQUIRED")
            return
        }

        val leagueReference = database
            .collection(LEAGUES)
            .document(cleanLeagueId)
        val fixtureReference = leagueReference
            .collection(FIXTURES)
            .document(CloudLeagueContract.safeDocumentId(cleanFixtureId))

        // Every read comes before the single update at the end, so the update only runs against
        // documents this function has already checked.
        database.runTransaction { transaction ->
            val league = transaction.get(leagueReference)
            val fixture = transaction.get(fixtureReference)
            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            if (!fixture.exists()) throw IllegalStateException("TEAM FIXTURE NOT FOUND")

            // Entries that are not strings are dropped, and a missing field gives an empty list,
            // so no user passes the director check.
            val directorUids = (league.get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty()
            if (user.uid !in directorUids) {
                throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
            }
            // A missing or unrecognised status falls back to DRAFT, which then fails the ACTIVE or
            // PLAYOFFS check.
            val leagueStatus = enumValue(
                league.getString("status"),
                CloudLeagueStatus.DRAFT
            )
            if (leagueStatus !in setOf(
                    CloudLeagueStatus.ACTIVE,
                    CloudLeagueStatus.PLAYOFFS
                )
            ) {
                throw IllegalStateException(
                    "LEAGUE MUST BE ACTIVE OR IN PLAYOFFS"
                )
            }
            // A missing or unrecognised participantType falls back to TEAM, so only a readable
            // non-team value is rejected here.
            val participantType = enumValue(
                league.getString("participantType"),
                CloudLeagueParticipantType.TEAM
            )
            if (participantType != CloudLeagueParticipantType.TEAM) {
                throw IllegalStateException(
                    "TEAM LINEUP LOCK REQUIRES A TEAM LEAGUE"
                )
            }

            // When the stored fixtureId field is absent, the document ID is used instead, and it
            // must equal the trimmed ID the caller supplied.
            val fixtureDocumentId = fixture.getString("fixtureId") ?: fixture.id
            if (fixtureDocumentId != cleanFixtureId) {
                throw IllegalStateException("FIXTURE IDENTITY DOES NOT MATCH")
            }
            val status = enumValue(
                fixture.getString("status"),
                CloudLeagueFixtureStatus.DRAFT
            )
            // The list is cleaned before it is counted. For example, ["M1", " M1 ", ""] becomes
            // ["M1"], giving a count of 1.
            val childIds = (fixture.get("childMatchIds") as? List<*>)
                ?.filterIsInstance<String>()
                ?.map(String::trim)
                ?.filter(String::isNotBlank)
                ?.distinct()
                .orEmpty()
            val childCountError =
                CloudLeagueTeamLineupLockContract.validateChildMatchCount(childIds.size)
            if (childCountError != null) throw IllegalStateException(childCountError)

            // Locking a fixture that is already locked does nothing and returns the stored count,
            // provided that count still equals the current number of child matches.
            if (
                status == CloudLeagueFixtureStatus.READY &&
                fixture.getBoolean("lineupLocked") == true
            ) {
                val lockedCount = fixture.getLong("expectedChildMatchCount")?.toInt()
                    ?: throw IllegalStateException(
                        "LOCKED LINEUP COUNT IS MISSING"
                    )
                if (lockedCount != childIds.size) {
                    throw IllegalStateException(
                        "LOCKED LINEUP COUNT DOES NOT MATCH CHILD MATCHES"
                    )
                }
                return@runTransaction lockedCount
            }
            // Any fixture that is not already locked must be in a state that canLock accepts.
            if (!CloudLeagueTeamLineupLockContract.canLock(status)) {
                throw IllegalStateException(
                    "TEAM LINEUP MUST BE OPEN BEFORE IT CAN BE LOCKED"
                )
            }

            // The team IDs are uppercased because they also serve as document IDs in the teams
            // collection; the child-match comparisons below ignore case.
            val homeTeamId = fixture.getString("homeParticipantId")
                .required("HOME TEAM ID IS MISSING")
                .uppercase()
            val awayTeamId = fixture.getString("awayParticipantId")
                .required("AWAY TEAM ID IS MISSING")
                .uppercase()
            // Each child ID is kept next to its snapshot, so error messages can name the ID and
            // the lineup keeps the childIds order.
            val childDocuments = childIds.map { childId ->
                val reference = leagueReference
                    .collection(MATCHES)
                    .document(CloudLeagueContract.safeDocumentId(childId))
                childId to transaction.get(reference)
            }
            // Records each pairing slot already seen, so a repeated slot can be detected across
            // child matches.
            val pairingNumbers = mutableSetOf<Int>()
            childDocuments.forEach { (childId, snapshot) ->
                if (!snapshot.exists()) {
                    throw IllegalStateException(
                        "TEAM CHILD MATCH $childId IS MISSING"
                    )
                }
                // The stored matchId field, or the document ID when that field is absent, must
                // equal the cleaned ID taken from the fixture.
                val storedMatchId = snapshot.getString("matchId") ?: snapshot.id
                if (storedMatchId != childId) {
                    throw IllegalStateException(
                        "TEAM CHILD MATCH IDENTITY DOES NOT MATCH"
                    )
                }
                if (snapshot.getString("parentFixtureId")?.trim() != cleanFixtureId) {
                    throw IllegalStateException(
                        "TEAM CHILD MATCH BELONGS TO ANOTHER FIXTURE"
                    )
                }
                // Team one must be the home team and team two the away team. Swapped sides are
                // rejected even when both teams belong to this fixture.
                if (
                    !snapshot.getString("teamOneId").orEmpty()
                        .trim()
                        .equals(homeTeamId, ignoreCase = true) ||
                    !snapshot.getString("teamTwoId").orEmpty()
                        .trim()
                        .equals(awayTeamId, ignoreCase = true)
                ) {
                    throw IllegalStateException(
                        "TEAM CHILD MATCH TEAM IDENTITY DOES NOT MATCH"
                    )
                }
                // A missing or unknown child status falls back to SCHEDULED before
                // childStatusAllowed checks it.
                val childStatus = enumValue(
                    snapshot.getString("status"),
                    CloudLeagueMatchStatus.SCHEDULED
                )
                if (!CloudLeagueTeamLineupLockContract.childStatusAllowed(childStatus)) {
                    throw IllegalStateException(
                        "TEAM CHILD MATCH $childId IS NOT READY FOR LINEUP LOCK"
                    )
                }
                val pairingNumber = snapshot.getLong("pairingNumber")?.toInt()
                    ?: throw IllegalStateException(
                        "TEAM CHILD MATCH PAIRING NUMBER IS MISSING"
                    )
                // Each slot must lie between 1 and 32 and must not repeat. For example, the
                // numbers 1, 2, 2 fail on the second 2, because add returns false for it.
                if (pairingNumber !in 1..32 || !pairingNumbers.add(pairingNumber)) {
                    throw IllegalStateException(
                        "TEAM CHILD MATCH PAIRING SLOTS ARE INVALID"
                    )
                }
            }

            // Team documents are read and the lineup is checked against both rosters only for real
            // eight-ball disciplines.
            val disciplineCode =
                league.getString("disciplineCode")
            if (RealEightBallTeamRules.isRealEightBall(disciplineCode)) {
                val homeTeam = transaction.get(
                    database.collection(TEAMS).document(homeTeamId)
                )
                val awayTeam = transaction.get(
                    database.collection(TEAMS).document(awayTeamId)
                )
                if (!homeTeam.exists() || !awayTeam.exists()) {
                    throw IllegalStateException("TEAM ROSTER NOT FOUND FOR THIS FIXTURE")
                }
                // Player pairs are passed in childIds order, and a missing player ID becomes an
                // empty string.
                val lineupError = RealEightBallTeamRules.validateTeamNightLineup(
                    homeTeam.rosterIds(),
                    awayTeam.rosterIds(),
                    childDocuments.map { (_, snapshot) ->
                        snapshot.getString("playerOneId").orEmpty() to
                            snapshot.getString("playerTwoId").orEmpty()
                    }
                )
                if (lineupError != null) throw IllegalStateException(lineupError)
            }

            // The fixture is the only document this function writes; both timestamps come from the
            // server.
            transaction.update(
                fixtureReference,
                mapOf(
                    "status" to "READY",
                    "lineupLocked" to true,
                    "expectedChildMatchCount" to childIds.size,
                    "lineupLockedByUid" to user.uid,
                    "lineupLockedAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            // This value becomes task.result for the completion listener.
            childIds.size
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(task.result, null)
            } else {
                // A message thrown inside the transaction reaches the caller through
                // task.exception.
                onComplete(null, task.exception.friendlyMessage())
            }
        }
    }

    /**
     * A missing roster field gives an empty list, and entries that are not strings are dropped.
     */
    private fun DocumentSnapshot.rosterIds(): List<String> {
        return (get("rosterPlayerIds") as? List<*>)
            ?.filterIsInstance<String>()
            .orEmpty()
    }

    /**
     * Returns the trimmed value, and throws with the given message when the value is null or
     * blank.
     */
    private fun String?.required(message: String): String {
        return this?.trim()?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException(message)
    }

    /**
     * Matches the constant name exactly, including case. For example, "active" does not match
     * ACTIVE, so the fallback is returned.
     */
    private fun <T : Enum<T>> enumValue(
        raw: String?,
        fallback: T
    ): T {
        return fallback.declaringJavaClass.enumConstants
            ?.firstOrNull { it.name == raw }
            ?: fallback
    }

    /**
     * Uppercases the message and cuts it to at most 220 characters; a null exception or a blank
     * message gives the generic failure text.
     */
    private fun Throwable?.friendlyMessage(): String {
        return this?.message
            ?.takeIf(String::isNotBlank)
            ?.uppercase()
            ?.take(220)
            ?: "TEAM LINEUP LOCK FAILED"
    }

    /**
     * Names of the Firestore collections that hold leagues and teams, and of the fixture and match
     * subcollections under each league.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val FIXTURES = "fixtures"
        const val MATCHES = "matches"
        const val TEAMS = "teams"
    }
}
