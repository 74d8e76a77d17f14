/*
 * Inbox state whose defaults mean still loading, with no inquiries and no error.
 */
package com.talnetor

data class CreatorInboxState(
    val inquiries: List<CreatorInquiryRecord> = emptyList(),
    val loading: Boolean = true,
    val errorMessage: String? = null
)
