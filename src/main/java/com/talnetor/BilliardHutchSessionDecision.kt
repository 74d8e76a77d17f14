/*
 * Lists four possible outcomes of a session decision, with no attached behaviour.
 */
package com.talnetor

enum class BilliardHutchSessionDecision {
    ACCEPT,
    ALREADY_ACTIVE,
    REPLACE_STALE,
    REJECT_ENCODER_OWNED,
}
