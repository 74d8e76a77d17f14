/*
 * Holds one directory snapshot; the default state means still loading.
 */
package com.talnetor

data class CloudLeagueDirectoryState(
    val leagues: List<CloudLeagueSummary> = emptyList(),
    val loading: Boolean = true,
    val errorMessage: String? = null
)
