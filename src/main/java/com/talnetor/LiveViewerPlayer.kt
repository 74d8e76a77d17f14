/*
 * Holds a player's viewer identity. from() copies a GlobalLeaguePlayer, puts "Player" in place of
 * a blank name, drops a blank ID, and keeps the rating only when it is verified and positive.
 */
package com.talnetor

data class LiveViewerPlayer(
    val name: String,
    val billiardHutchId: String? = null,
    val identityVerification: IdentityVerification? = null,
    val rating: Int? = null
) {
    val isVerified: Boolean
        get() = identityVerification == IdentityVerification.VERIFIED

    companion object {
        fun from(player: GlobalLeaguePlayer): LiveViewerPlayer = LiveViewerPlayer(
            name = player.displayName.trim().ifBlank { "Player" },
            billiardHutchId = player.playerId.trim().takeIf { it.isNotEmpty() },
            identityVerification = player.identityVerification,
            rating = player.rating.takeIf { player.ratingVerified && it > 0 }
        )
    }
}
