/*
 * Orders TournamentTable values ascending by their sortOrder.
 */
package com.talnetor

import kotlin.comparisons.compareValues

class TournamentTableSortOrderComparator : Comparator<TournamentTable> {
    /**
     * compareValues puts a null sortOrder before any non-null one.
     */
    override fun compare(a: TournamentTable, b: TournamentTable): Int = compareValues(a.sortOrder, b.sortOrder)
}
