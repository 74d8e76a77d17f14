package com.talnetor

/**
 * One cue-sport discipline: canonical code, display name, family, aliases,
 * and whether it can be streamed.
 */
data class CueSportDiscipline(
    val code: String,
    val displayName: String,
    val family: CueSportFamily,
    val aliases: Set<String> = emptySet(),
    val streamable: Boolean = true,
)
