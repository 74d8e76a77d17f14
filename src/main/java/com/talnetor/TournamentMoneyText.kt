/*
 * Converts dollar text to whole cents and trims typed input into an amount-like shape.
 */
package com.talnetor

object TournamentMoneyText {
    fun parseCents(raw: String): Long? {
        val normalized = raw.trim().replace("$", "").replace(",", "")
        // After "$" and "," are removed, only digits with an optional dot and at most two decimals
        // pass, so "1,234.5" becomes "1234.5".
        if (normalized.isBlank() || !normalized.matches(Regex("\\d+(\\.\\d{0,2})?"))) return null
        val parts = normalized.split('.', limit = 2)
        val dollars = parts[0].toLongOrNull() ?: return null
        val cents = when {
            parts.size == 1 -> 0L
            parts[1].isEmpty() -> 0L
            // A single decimal digit means tenths: "1234.5" gives 123400 + 50 = 123450 cents.
            parts[1].length == 1 -> parts[1].toLong() * 10L
            else -> parts[1].toLong()
        }
        // Overflow past Long returns null instead of throwing.
        return runCatching { Math.addExact(Math.multiplyExact(dollars, 100L), cents) }.getOrNull()
    }

    fun normalizeInput(raw: String): String {
        val filtered = raw.filter { it.isDigit() || it == '.' }
        val firstDot = filtered.indexOf('.')
        // The whole part is capped at 9 digits, and later dots are dropped, so "12.3.45" becomes
        // "12.34".
        if (firstDot < 0) return filtered.take(9)
        val whole = filtered.substring(0, firstDot).take(9)
        val fraction = filtered.substring(firstDot + 1).filter { it.isDigit() }.take(2)
        return "$whole.$fraction"
    }
}
