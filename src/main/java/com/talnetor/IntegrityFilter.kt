package com.talnetor

/**
 * Private to this file; the entries other than ALL share IntegrityLevel's names.
 */
private enum class IntegrityFilter {
    ALL,
    RED,
    ORANGE,
    YELLOW,
    GREEN
}
