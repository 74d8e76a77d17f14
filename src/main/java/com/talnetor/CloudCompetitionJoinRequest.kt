/*
 * Wraps a competition join request with the requester's uid, the director uids, and decision
 * fields that default to null.
 */
package com.talnetor

data class CloudCompetitionJoinRequest(
    val request: CompetitionJoinRequest,
    val requesterUid: String,
    val directorUids: List<String>,
    val decidedByUid: String? = null,
    val decidedAtMillis: Long? = null
)
