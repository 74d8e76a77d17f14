/*
 * One live stretch; a null end means it is still open.
 */
package com.talnetor

data class HutchVisionStreamSegment(
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val cameraActive: Boolean = true
)
