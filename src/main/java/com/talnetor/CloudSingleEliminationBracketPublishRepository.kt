/*
 * Generates a single-elimination plan from the entrants and orders it into prepared matches for
 * the table count. It then hands those matches to the generated-match publisher under a
 * deterministic build key. A generation failure ends the call early through onComplete with a
 * message. Otherwise the publisher's result decides whether onComplete receives the plan or the
 * error.
 */
package com.talnetor

import java.util.Locale
import java.util.zip.CRC32

class CloudSingleEliminationBracketPublishRepository(
    private val publisher: CloudTournamentGeneratedMatchPublishRepository =
        CloudTournamentGeneratedMatchPublishRepository()
) {
    fun publish(
        tournamentId: String,
        entrants: List<CloudTournamentEntrant>,
        raceTo: Int,
        tableCount: Int,
        onProgress: (CloudTournamentBracketPublishProgress) -> Unit = {},
        onComplete: (CloudSingleEliminationBracketPlan?, String?) -> Unit
    ) {
        val plan = try {
            CloudSingleEliminationBracketGenerator.generate(entrants, raceTo, tableCount)
        } catch (throwable: Throwable) {
            // Any throwable from generation is reported here, and nothing is published.
            onComplete(null, throwable.message ?: "SINGLE-ELIMINATION BRACKET COULD NOT BE GENERATED")
            return
        }

        val preparedMatches = CloudTournamentOpeningWavePlanner.prepare(plan, tableCount)
        publisher.publish(
            tournamentId = tournamentId,
            buildKey = bracketKey(
                entrants = entrants,
                raceTo = raceTo,
                tableCount = tableCount
            ),
            auditAction = "SINGLE_ELIMINATION_BRACKET_BUILT",
            auditDetail = "${preparedMatches.size} MATCH SINGLE-ELIMINATION BRACKET BUILT",
            preparedMatches = preparedMatches,
            onProgress = onProgress
        ) { errorMessage ->
            if (errorMessage == null) {
                // The plan is delivered only after the publisher reports no error.
                onComplete(plan, null)
            } else {
                onComplete(null, errorMessage)
            }
        }
    }

    private fun bracketKey(
        entrants: List<CloudTournamentEntrant>,
        raceTo: Int,
        tableCount: Int
    ): String {
        // Entrants are sorted by seed with unseeded ones last, so reordering distinct-seeded
        // entrants leaves the key unchanged. A missing seed prints as null, and a missing playerId
        // becomes empty.
        val identity = entrants
            .sortedBy { it.seed ?: Int.MAX_VALUE }
            .joinToString("|") { entrant ->
                "${entrant.seed}:${entrant.entrantId}:${entrant.playerId.orEmpty()}"
            }
        val crc = CRC32()
        crc.update(("$identity|$raceTo|$tableCount").toByteArray(Charsets.UTF_8))
        // Example: 8 entrants, race to 5 and 2 tables give SE-8-5-2- followed by the CRC in
        // uppercase hex, unpadded.
        val checksum = crc.value.toString(16).uppercase(Locale.ROOT)
        return "SE-${entrants.size}-$raceTo-$tableCount-$checksum"
    }
}
