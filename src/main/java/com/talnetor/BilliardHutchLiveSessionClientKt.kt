/*
 * Two-letter uppercase country code from the default locale, else empty.
 */
package com.talnetor

import java.util.Locale

internal fun defaultLiveCountryCode(): String = Locale.getDefault().country
    .trim()
    .uppercase(Locale.ROOT)
    .takeIf { it.matches(Regex("[A-Z]{2}")) }
    .orEmpty()
