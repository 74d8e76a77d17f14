/*
 * Eyebrow, title and helper text shown for one home entry.
 */
package com.talnetor

data class BilliardHutchHomeAction(
    val entry: BilliardHutchHomeEntry,
    val eyebrow: String,
    val title: String,
    val helper: String
)
