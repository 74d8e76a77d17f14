package com.talnetor

/**
 * Private to this file; the entries other than ALL share IntegrityLevel's names.
 */
enum class IntegrityFilter {
    ALL,
    RED,
    ORANGE,
    YELLOW,
    GREEN
}
