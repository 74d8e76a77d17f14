package com.talnetor

/**
 * The entries other than ALL share IntegrityLevel's names.
 */
enum class IntegrityFilter {
    ALL,
    RED,
    ORANGE,
    YELLOW,
    GREEN
}
