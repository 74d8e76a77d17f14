/*
 * Carries one table locator between parsing, link building and resolution.
 */
package com.talnetor

data class BilliardHutchSmartTableLink(
    val publicLocator: String
)
