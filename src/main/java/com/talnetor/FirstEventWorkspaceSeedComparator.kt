/*
 * Sorts entrants by ascending seed. Unseeded entrants compare as Int.MAX_VALUE, so they sort last
 * and tie with one another.
 */
package com.talnetor

internal class FirstEventWorkspaceSeedComparator : Comparator<CloudTournamentEntrant> {
    override fun compare(
        a: CloudTournamentEntrant,
        b: CloudTournamentEntrant
    ): Int = compareValues(a.seed ?: Int.MAX_VALUE, b.seed ?: Int.MAX_VALUE)
}
