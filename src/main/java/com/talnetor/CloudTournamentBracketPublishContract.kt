package com.talnetor

import java.util.zip.CRC32

object CloudTournamentBracketPublishContract {
    const val MATCHES_PER_BATCH = 350
    const val MAX_BATCH_WRITES = 500

    /**
     * Entrants are ordered by seed, unseeded last, then by entrant id, so the same field gives the
     * same key whatever the input order. For 8 entrants, raceTo 5 and 2 tables the key is
     * "DE-8-5-2-" plus the CRC in uppercase hex.
     */
    fun buildKey(entrants: List<CloudTournamentEntrant>, raceTo: Int, tableCount: Int): String {
        val identity = entrants.sortedWith(compareBy({ it.seed ?: Int.MAX_VALUE }, { it.entrantId }))
            .joinToString("|") { "${it.seed}:${it.entrantId}:${it.playerId ?: ""}" }
        val crc = CRC32()
        crc.update("$identity|$raceTo|$tableCount".toByteArray(Charsets.UTF_8))
        return "DE-${entrants.size}-$raceTo-$tableCount-${crc.value.toString(16).uppercase()}"
    }

    fun chunks(matches: List<CloudTournamentMatchInput>): List<List<CloudTournamentMatchInput>> =
        matches.chunked(MATCHES_PER_BATCH)

    /**
     * One write per match plus one table reservation per READY match with a table name. For 10
     * matches with 3 such matches, this is 13.
     */
    fun writeOperationsForChunk(chunk: List<CloudTournamentMatchInput>): Int {
        val reservations = chunk.count {
            it.status == CloudTournamentMatchStatus.READY && it.tableName.isNotBlank()
        }
        return chunk.size + reservations
    }
}
