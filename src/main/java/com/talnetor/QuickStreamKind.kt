/*
 * Separates match streams from tournament streams; declaration order fixes the ordinals.
 */
package com.talnetor

enum class QuickStreamKind {
    MATCH,
    TOURNAMENT,
}
