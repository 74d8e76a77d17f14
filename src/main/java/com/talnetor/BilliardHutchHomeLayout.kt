/*
 * Defines the fixed content of the home screen as two read-only lists of BilliardHutchHomeAction
 * values, each pairing a BilliardHutchHomeEntry with three display strings. Screens read the lists
 * in order to lay out their cards. Navigation is not stored here; each entry is turned into a
 * screen through the destination extension property. Together the lists hold twelve entries, each
 * appearing once, and the destination mapping has one branch for each of them.
 */
package com.talnetor

/**
 * Home-screen actions in display order: the primary actions first, then the secondary ones.
 */
object BilliardHutchHomeLayout {
    /**
     * Five primary actions. Each constructor call passes the entry and then three strings by
     * position, so swapping two string arguments silently changes which text lands in which field
     * of BilliardHutchHomeAction.
     */
    val primary: List<BilliardHutchHomeAction> = listOf(
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.MY_MATCH,
            "PLAY",
            "MY MATCH",
            "Tap here first when you are assigned a match. Your opponent, table and match actions appear here."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.GO_LIVE,
            "STREAM",
            "GO LIVE",
            "Use this phone as the camera. Set the table up, choose orientation, then stream to Twitch."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.TOURNAMENTS,
            "COMPETE",
            "TOURNAMENTS",
            "Find events, join tournaments and follow the bracket as matches are assigned."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.PLAYER_PROFILE,
            "IDENTITY",
            "MY PLAYER ID & PROFILE",
            "Your Player ID follows your matches, results and history. Your team roster lives here too."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.WATCH_LIVE,
            "WATCH",
            "WATCH LIVE",
            "Watch live matches without leaving BilliardHutch. Video is delivered through Twitch."
        )
    )

    /**
     * Seven secondary actions. An entry added here also needs a branch in the destination mapping,
     * which has no else case.
     */
    val secondary: List<BilliardHutchHomeAction> = listOf(
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.LEAGUE,
            "LEAGUE",
            "REAL 8-BALL LEAGUE",
            "Team nights, lineups and standings."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.RULEBOOK,
            "RULES",
            "RULEBOOK",
            "The official Real 8-Ball rules."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.PRO_TOUR,
            "TOUR",
            "PRO TOUR",
            "Road to the tour, Q School and tour cards."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.JUNIORS,
            "JUNIORS",
            "JUNIORS",
            "Junior enrollment with a guardian."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.HUTCHBALL,
            "PRACTICE",
            "HUTCHBALL PRACTICE",
            "Practice Hutchball on your own table."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.CREATOR_NETWORK,
            "CREATORS",
            "CREATOR NETWORK",
            "Channels, upcoming broadcasts and bookings."
        ),
        BilliardHutchHomeAction(
            BilliardHutchHomeEntry.ACCOUNT_PRIVACY,
            "ACCOUNT",
            "ACCOUNT & PRIVACY",
            "Sign out, privacy choices and account deletion."
        )
    )
}
