/*
 * Carries a tournament's id, name, venue, city and status as one flat record.
 */
package com.talnetor

data class CloudDirectedTournament(val tournamentId: String, val name: String, val venue: String, val city: String, val status: CloudTournamentStatus)
