/*
 * Holds the details needed to tie a live stream to a tracked match. The identity is rebuilt from
 * the three wire strings on every access and is not cached.
 */
package com.talnetor

data class BilliardHutchLiveMatchLink(
    val source: String,
    val sourceId: String,
    val matchId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val game: String,
    val raceTo: Int,
    val tableName: String,
    val venue: String,
    val roundLabel: String
) {
    internal val identity: BilliardHutchMatchIdentity?
        get() = BilliardHutchMatchIdentity.fromWire(source, sourceId, matchId)

    internal val canonicalMatchKey: String?
        get() = identity?.canonicalKey

    /**
     * True only when the wire strings form an identity and both players have a non-blank id and
     * name; game, table, venue, round and raceTo are not checked.
     */
    val isComplete: Boolean
        get() = identity != null &&
            playerOneId.isNotBlank() &&
            playerTwoId.isNotBlank() &&
            playerOneName.isNotBlank() &&
            playerTwoName.isNotBlank()
}
