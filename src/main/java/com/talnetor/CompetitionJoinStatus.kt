/*
 * Lifecycle states of a competition join request, which start at PENDING.
 */
package com.talnetor

enum class CompetitionJoinStatus {
    PENDING,
    APPROVED,
    DECLINED,
    WITHDRAWN
}
