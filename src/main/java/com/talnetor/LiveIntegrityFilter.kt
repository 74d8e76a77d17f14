/*
 * Declares four fixed filter values, and ordinal and values() follow the listed order.
 */
package com.talnetor

enum class LiveIntegrityFilter {
    ALL, REVIEW, EVIDENCE_GAP, VERIFIED
}
