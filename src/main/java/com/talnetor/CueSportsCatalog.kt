/*
 * Keeps a fixed list of cue sport disciplines and resolves free-text input to one of them. A
 * lookup normalizes the input and also each discipline's code, display name and aliases. Matching
 * therefore ignores case, outer and repeated whitespace, and the difference between en or em
 * dashes and hyphens. canonicalName builds on that lookup, while byFamily and streamable filter
 * the same list.
 */
package com.talnetor

import java.util.Locale

object CueSportsCatalog {
    /**
     * Order matters because find returns the first match, so if two entries ever shared a
     * normalized code, name or alias, the earlier one would win; SNOOKER passes no alias set here.
     */
    val disciplines = listOf(
        CueSportDiscipline("REAL8", "Real 8-Ball", CueSportFamily.POOL, setOf("real eight ball", "billiardhutch real 8-ball")),
        CueSportDiscipline("8BALL", "8-Ball", CueSportFamily.POOL, setOf("eight ball", "8 ball")),
        CueSportDiscipline("9BALL", "9-Ball", CueSportFamily.POOL, setOf("nine ball", "9 ball")),
        CueSportDiscipline("10BALL", "10-Ball", CueSportFamily.POOL, setOf("ten ball", "10 ball")),
        CueSportDiscipline("1POCKET", "One Pocket", CueSportFamily.POOL, setOf("one-pocket")),
        CueSportDiscipline("14_1", "Straight Pool", CueSportFamily.POOL, setOf("14.1", "continuous pool")),
        CueSportDiscipline("BANKS", "Bank Pool", CueSportFamily.POOL, setOf("banks", "bank")),
        CueSportDiscipline("ROTATION", "Rotation", CueSportFamily.POOL, setOf("rotation pool")),
        CueSportDiscipline("CUTTHROAT", "Cutthroat", CueSportFamily.POOL, setOf("cut throat")),
        CueSportDiscipline("BLACKBALL", "Blackball", CueSportFamily.POOL, setOf("black ball")),
        CueSportDiscipline("HEYBALL", "Heyball", CueSportFamily.HEYBALL, setOf("chinese 8-ball", "chinese eight ball", "chinese pool")),
        CueSportDiscipline("SNOOKER", "Snooker", CueSportFamily.SNOOKER),
        CueSportDiscipline("SNOOKER6", "Six-red Snooker", CueSportFamily.SNOOKER, setOf("6-red snooker", "six red snooker")),
        CueSportDiscipline("3CUSHION", "3-Cushion Billiards", CueSportFamily.CAROM, setOf("three cushion", "3 cushion", "three-cushion", "carom 3-cushion")),
        CueSportDiscipline("1CUSHION", "1-Cushion Billiards", CueSportFamily.CAROM, setOf("one cushion", "1 cushion")),
        CueSportDiscipline("BALKLINE", "Balkline", CueSportFamily.CAROM, setOf("balk line")),
        CueSportDiscipline("ARTISTIC", "Artistic Billiards", CueSportFamily.CAROM, setOf("artistic carom")),
        CueSportDiscipline("ENGLISH", "English Billiards", CueSportFamily.ENGLISH_BILLIARDS, setOf("billiards english")),
        CueSportDiscipline("PYRAMID", "Russian Pyramid", CueSportFamily.PYRAMID, setOf("pyramid billiards", "russian billiards")),
        CueSportDiscipline("OTHER", "Other Billiards / Cue Sport", CueSportFamily.OTHER, setOf("other billiards", "other cue sport"))
    )

    // Lowercases, turns en/em dashes into hyphens and collapses whitespace
    private fun normalize(value: String): String = value.trim()
        .lowercase(Locale.ROOT)
        .replace('\u2013', '-')
        .replace('\u2014', '-')
        .replace(Regex("\\s+"), " ")

    fun find(value: String): CueSportDiscipline? {
        val needle = normalize(value)
        // Blank or whitespace-only input returns null at once, so an empty needle is never
        // compared against the list.
        if (needle.isBlank()) return null
        // Entries are normalized again on every call and scanned in list order; for example, "
        // Nine   Ball " becomes "nine ball" and matches the 9BALL alias, and "8–Ball" with an en
        // dash becomes "8-ball" and matches the 8BALL display name.
        return disciplines.firstOrNull { discipline ->
            normalize(discipline.code) == needle ||
                normalize(discipline.displayName) == needle ||
                discipline.aliases.any { normalize(it) == needle }
        }
    }

    /**
     * When nothing matches, this falls back to the trimmed input, so unknown names pass through
     * with their own casing instead of becoming null.
     */
    fun canonicalName(value: String): String = find(value)?.displayName ?: value.trim()
    fun byFamily(family: CueSportFamily): List<CueSportDiscipline> = disciplines.filter { it.family == family }
    /**
     * No constructor call above passes streamable, so CueSportDiscipline itself decides which
     * entries qualify.
     */
    fun streamable(): List<CueSportDiscipline> = disciplines.filter { it.streamable }
}
