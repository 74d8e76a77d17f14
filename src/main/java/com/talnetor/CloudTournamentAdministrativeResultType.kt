/*
 * The two kinds of administrative result that can settle a match.
 */
package com.talnetor

enum class CloudTournamentAdministrativeResultType {
    NO_SHOW,
    FORFEIT
}
