/*
 * Lists the five fixed sanction states; ordinals follow declaration order.
 */
package com.talnetor

enum class BhptSanctionStatus {
    DRAFT,
    PENDING,
    APPROVED,
    REJECTED,
    SUSPENDED,
}
