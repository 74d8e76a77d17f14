/*
 * One page of directory results of any item type, with total match count and a nullable next-page
 * cursor.
 */
package com.talnetor

data class GlobalDirectoryPage<T>(
    val items: List<T>,
    val totalMatches: Int,
    val nextCursor: String?
)
