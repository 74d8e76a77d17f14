package com.talnetor

/** Coarse cue-sport family with a display label. */
enum class CueSportFamily(val label: String) {
    POOL("Pool"),
    HEYBALL("Heyball"),
    SNOOKER("Snooker"),
    CAROM("Carom Billiards"),
    ENGLISH_BILLIARDS("English Billiards"),
    PYRAMID("Pyramid"),
    /**
     * Catch-all family for disciplines outside the named ones above.
     */
    OTHER("Other Cue Sports"),
}
