/*
 * Converts cloud match assignments into local match identities.
 */
@file:JvmName("BilliardHutchMatchIdentityKt")

package com.talnetor

/**
 * This when covers every constant, so a new CloudMatchAssignmentSource constant won't compile
 * until it is mapped here.
 */
fun CloudMatchAssignmentSource.toMatchSource(): BilliardHutchMatchSource = when (this) {
    CloudMatchAssignmentSource.TOURNAMENT -> BilliardHutchMatchSource.TOURNAMENT
    CloudMatchAssignmentSource.LEAGUE -> BilliardHutchMatchSource.LEAGUE
}

/**
 * Unlike fromWire, this skips the isComplete check, so blank ids pass through.
 */
val CloudMatchAssignment.matchIdentity: BilliardHutchMatchIdentity
    get() = BilliardHutchMatchIdentity(
        source = source.toMatchSource(),
        sourceId = sourceId,
        matchId = matchId
    )
