/*
 * Holds a broadcast list, a loading flag and an optional error; the defaults give an empty, idle
 * state with no error.
 */
package com.talnetor

data class CreatorBroadcastState(
    val broadcasts: List<CreatorBroadcastRecord> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
