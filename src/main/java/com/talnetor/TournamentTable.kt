/*
 * Models playing tables and builds or resizes a numbered list of them, with ids table-N, display
 * name N and a zero-based sortOrder.
 */
package com.talnetor

data class TournamentTable(
    val id: String,
    val displayName: String,
    val isEnabled: Boolean = true,
    val sortOrder: Int = 0
)

fun createDefaultTournamentTables(count: Int): List<TournamentTable> {
    /**
     * Counts of zero or less still produce a single table.
     */
    val safeCount = count.coerceAtLeast(1)
    return (1..safeCount).map { index ->
        TournamentTable(
            id = "table-$index",
            displayName = index.toString(),
            isEnabled = true,
            sortOrder = index - 1
        )
    }
}

fun resizeTournamentTables(
    currentTables: List<TournamentTable>,
    newCount: Int
): List<TournamentTable> {
    val safeCount = newCount.coerceAtLeast(1)
    return when {
        currentTables.size == safeCount -> currentTables
        // Shrinking keeps the first tables in list order and drops tables from the end.
        currentTables.size > safeCount -> currentTables.take(safeCount)
        else -> {
            // New tables are numbered after the current size; growing 3 tables to 5 adds table-4
            // and table-5 with sortOrder 3 and 4.
            val extraTables = (currentTables.size + 1..safeCount).map { index ->
                TournamentTable(
                    id = "table-$index",
                    displayName = index.toString(),
                    isEnabled = true,
                    sortOrder = index - 1
                )
            }
            currentTables + extraTables
        }
    }
}
