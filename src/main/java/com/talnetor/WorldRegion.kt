/*
 * Lists broad world regions, each carrying a human-readable name for display.
 */
package com.talnetor

/**
 * Labels contain spaces and ampersands, so the constant name serves better as an identifier.
 */
enum class WorldRegion(val displayName: String) {
    NORTH_AMERICA("North America"),
    LATIN_AMERICA_CARIBBEAN("Latin America & Caribbean"),
    EUROPE("Europe"),
    EAST_ASIA("East Asia"),
    SOUTHEAST_ASIA("Southeast Asia"),
    SOUTH_ASIA("South Asia"),
    MIDDLE_EAST_NORTH_AFRICA("Middle East & North Africa"),
    SUB_SAHARAN_AFRICA("Sub-Saharan Africa"),
    OCEANIA("Oceania"),
    OTHER("Other")
}
