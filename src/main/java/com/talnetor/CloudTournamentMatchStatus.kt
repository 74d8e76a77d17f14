/*
 * Lists the match states that save routing and timeline stamping compare.
 */
package com.talnetor

enum class CloudTournamentMatchStatus { WAITING, READY, LIVE, PAUSED, COMPLETE }
