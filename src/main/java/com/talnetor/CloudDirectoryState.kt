/*
 * A directory snapshot with loading, live and error flags; the defaults give an empty snapshot
 * that is still loading, not live, with no error.
 */
package com.talnetor

data class CloudDirectoryState(
    val snapshot: GlobalDirectorySnapshot = GlobalDirectorySnapshot(emptyList(), emptyList(), emptyList()),
    val loading: Boolean = true,
    val live: Boolean = false,
    val errorMessage: String? = null
)
