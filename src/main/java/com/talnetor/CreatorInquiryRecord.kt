/*
 * Stored inquiry: the input fields plus a requestId, requesterUid, current status, and creation
 * and update times as epoch-style millisecond Longs.
 */
package com.talnetor

data class CreatorInquiryRecord(
    val requestId: String,
    val creatorUid: String,
    val type: CreatorInquiryType,
    val requesterUid: String,
    val requesterPlayerId: String,
    val requesterDisplayName: String,
    val title: String,
    val message: String,
    val status: CreatorInquiryStatus,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
