/*
 * Returns a JSON int field, or null when it is missing, null, non-numeric or negative.
 */
package com.talnetor

import org.json.JSONObject

internal fun JSONObject.optNonNegativeInt(name: String): Int? {
    if (!has(name) || isNull(name)) return null
    return optInt(name, -1).takeIf { it >= 0 }
}
