/*
 * Lifecycle statuses of a directory match; LIVE requires a live session id.
 */
package com.talnetor

enum class WorldDirectoryMatchStatus {
    SCHEDULED,
    READY,
    LIVE,
    COMPLETE,
    CANCELLED
}
