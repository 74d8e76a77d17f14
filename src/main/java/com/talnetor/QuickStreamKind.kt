package com.talnetor

/**
 * Kind of quick stream to start: a single match or a tournament.
 */
private enum class QuickStreamKind {
    MATCH,
    TOURNAMENT,
}
