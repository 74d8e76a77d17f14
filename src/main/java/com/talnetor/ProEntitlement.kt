package com.talnetor

/**
 * Only PRO grants access through hasProAccess. FREE never does.
 */
internal enum class ProEntitlement {
    FREE,
    PRO,
}
