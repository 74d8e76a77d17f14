/*
 * One tonight section with optional primary and secondary action labels that default to null.
 */
package com.talnetor

data class TonightSection(
    val type: TonightSectionType, val title: String, val detail: String,
    val primaryAction: String? = null, val secondaryAction: String? = null
)
