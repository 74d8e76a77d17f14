/*
 * Resolves every home entry to the screen it opens through a when expression with no else branch,
 * so each entry needs its own branch. The JvmName annotation fixes the JVM class that holds the
 * compiled getter, and Java code reaches the property through that class.
 */
@file:JvmName("BilliardHutchHomeLayoutKt")

package com.talnetor

/**
 * Maps each home-screen entry to the destination it navigates to.
 */
val BilliardHutchHomeEntry.destination: BilliardHutchDestination
    get() = when (this) {
        BilliardHutchHomeEntry.MY_MATCH -> BilliardHutchDestination.MY_MATCH
        // Entry and destination names differ here and for PLAYER_PROFILE, which opens
        // PLAYER_TEAM_CENTER.
        BilliardHutchHomeEntry.GO_LIVE -> BilliardHutchDestination.QUICK_STREAM
        BilliardHutchHomeEntry.TOURNAMENTS -> BilliardHutchDestination.TOURNAMENTS
        BilliardHutchHomeEntry.WATCH_LIVE -> BilliardHutchDestination.WATCH_LIVE
        BilliardHutchHomeEntry.PLAYER_PROFILE -> BilliardHutchDestination.PLAYER_TEAM_CENTER
        BilliardHutchHomeEntry.LEAGUE -> BilliardHutchDestination.LEAGUE
        BilliardHutchHomeEntry.RULEBOOK -> BilliardHutchDestination.RULEBOOK
        BilliardHutchHomeEntry.ACCOUNT_PRIVACY -> BilliardHutchDestination.ACCOUNT_PRIVACY
        BilliardHutchHomeEntry.PRO_TOUR -> BilliardHutchDestination.PRO_TOUR
        BilliardHutchHomeEntry.JUNIORS -> BilliardHutchDestination.JUNIORS
        BilliardHutchHomeEntry.HUTCHBALL -> BilliardHutchDestination.HUTCHBALL
        BilliardHutchHomeEntry.CREATOR_NETWORK -> BilliardHutchDestination.CREATOR_NETWORK
    }
