/*
 * Names the two roles; opponent switches between them so turns alternate.
 */
package com.talnetor

enum class HutchballRole {
    LOW,
    HIGH;

    fun opponent(): HutchballRole = when (this) {
        LOW -> HIGH
        HIGH -> LOW
    }
}
