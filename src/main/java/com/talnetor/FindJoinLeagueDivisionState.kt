/*
 * Holds loaded league division records, a loading flag and an optional error message.
 */
package com.talnetor

data class FindJoinLeagueDivisionState(
    val divisions: List<CloudLeagueDivisionRecord> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null
)
