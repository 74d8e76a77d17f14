/*
 * Ranks integrity levels by priority, from RED at 4 down to GREEN at 1.
 */
package com.talnetor

internal enum class IntegrityLevel(val priority: Int) {
    RED(4),
    ORANGE(3),
    YELLOW(2),
    GREEN(1)
}
