/*
 * Holds a nullable channel plus loading and error fields, starting in a loading state.
 */
package com.talnetor

data class CreatorChannelState(
    val channel: CreatorChannelRecord? = null,
    val loading: Boolean = true,
    val errorMessage: String? = null
)
