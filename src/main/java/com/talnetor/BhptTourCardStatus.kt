/*
 * Lists the seven states a tour card can be in, from none through suspended.
 */
package com.talnetor

enum class BhptTourCardStatus {
    NONE,
    QUALIFYING,
    ACTIVE,
    PROTECTED,
    EXEMPT,
    EXPIRED,
    SUSPENDED,
}
