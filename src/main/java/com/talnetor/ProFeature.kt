/*
 * Describes one feature entry: its id, display text, optional badge, emphasis flag and tags.
 */
package com.talnetor

internal data class ProFeature(
    val id: ProFeatureId,
    val title: String,
    val description: String,
    val badge: String? = null,
    val emphasized: Boolean = false,
    val tags: List<String> = emptyList(),
)
