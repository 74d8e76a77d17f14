/*
 * Bundles the fixture list with a loading flag and an optional error message.
 */
package com.talnetor

data class CloudLeagueFixtureState(
    val fixtures: List<CloudLeagueFixtureRecord> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
