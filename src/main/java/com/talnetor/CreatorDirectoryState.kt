/*
 * Snapshot of listed creator channels, a loading flag and optional error text.
 */
package com.talnetor

data class CreatorDirectoryState(
    val channels: List<CreatorChannelRecord> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null
)
