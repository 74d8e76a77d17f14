/*
 * Two access tiers, FREE and PRO; only PRO grants hasProAccess.
 */
package com.talnetor

enum class ProEntitlement {
    FREE,
    PRO,
}
