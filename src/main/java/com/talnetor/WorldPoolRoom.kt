/*
 * Holds a pool room's location and table counts, plus one featured match's players, teams and
 * event.
 */
package com.talnetor

private data class WorldPoolRoom(
    val name: String,
    val city: String,
    val liveTables: Int,
    val openTables: Int,
    val viewers: Int,
    val tableName: String,
    val playerOne: String,
    val playerOneTeam: String,
    val playerTwo: String,
    val playerTwoTeam: String,
    val eventName: String,
    val eventStage: String
)
