/*
 * Fields for a new inquiry, without the record's id, requester uid, status or timestamps.
 */
package com.talnetor

data class CreatorInquiryInput(
    val creatorUid: String,
    val type: CreatorInquiryType,
    val requesterPlayerId: String,
    val requesterDisplayName: String,
    val title: String,
    val message: String
)
