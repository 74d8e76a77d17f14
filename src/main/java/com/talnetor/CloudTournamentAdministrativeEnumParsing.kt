/*
 * Parses a string into enum constant T, returning null for null or unmatched names.
 */
package com.talnetor

inline fun <reified T : Enum<T>> enumValueOrNull(value: String?): T? {
    if (value == null) return null
    return runCatching { enumValueOf<T>(value) }.getOrNull()
}
