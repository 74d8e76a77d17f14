/*
 * UI state for the join request list; it starts out loading, with no requests and no error.
 */
package com.talnetor

data class CompetitionJoinDirectoryState(
    val requests: List<CloudCompetitionJoinRequest> = emptyList(),
    val loading: Boolean = true,
    val errorMessage: String? = null
)
