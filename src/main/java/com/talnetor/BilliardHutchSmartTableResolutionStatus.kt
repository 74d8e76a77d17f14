/*
 * Lists four smart-table resolution outcomes, from a found match to an inactive table.
 */
package com.talnetor

enum class BilliardHutchSmartTableResolutionStatus {
    MATCH_FOUND,
    NO_ASSIGNED_MATCH,
    AMBIGUOUS_MATCH,
    TABLE_INACTIVE
}
