/*
 * Groups an event with its launch settings; the format defaults to double elimination unless one
 * is passed.
 */
package com.talnetor

data class BhptTournamentLaunchPlan(
    val event: BhptEvent,
    val format: CloudTournamentFormat = CloudTournamentFormat.DOUBLE_ELIMINATION,
    val tableCount: Int,
    val defaultRaceTo: Int,
)
