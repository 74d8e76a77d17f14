/*
 * Single-method callback contract for finalizing a match input with a nullable string result.
 */
package com.talnetor

fun interface TournamentMatchFinalizer {
    fun finalize(
        tournamentId: String,
        input: CloudTournamentMatchInput,
        onComplete: (String?) -> Unit
    )
}
