/*
 * Wraps another comparator and compares names without regard to case only when that comparator
 * reports a tie.
 */
package com.talnetor

private class CloudTournamentThenByComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = previousComparator.compare(a, b)
        return if (previous != 0) {
            previous
        } else {
            // Because both names are lowercased, "Open" and "open" compare equal here.
            compareValues((a as CloudDirectedTournament).name.lowercase(), (b as CloudDirectedTournament).name.lowercase())
        }
    }
}
