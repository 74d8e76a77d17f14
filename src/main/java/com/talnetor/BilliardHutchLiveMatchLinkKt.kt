/*
 * Converts a CloudMatchAssignment into a BilliardHutchLiveMatchLink by copying its fields
 * one-to-one and flattening its match identity into the source wire value, sourceId and matchId
 * strings.
 */
package com.talnetor

fun CloudMatchAssignment.toLiveMatchLink(): BilliardHutchLiveMatchLink {
    val identity = matchIdentity
    return BilliardHutchLiveMatchLink(
        source = identity.source.wireValue,
        sourceId = identity.sourceId,
        matchId = identity.matchId,
        playerOneId = playerOneId,
        playerTwoId = playerTwoId,
        playerOneName = playerOneName,
        playerTwoName = playerTwoName,
        game = game,
        raceTo = raceTo,
        tableName = tableName,
        venue = venue,
        roundLabel = roundLabel
    )
}
