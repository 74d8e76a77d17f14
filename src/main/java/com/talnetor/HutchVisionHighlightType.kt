/*
 * Enumerates four highlight categories, from great shots to manual entries.
 */
package com.talnetor

enum class HutchVisionHighlightType { GREAT_SHOT, SAFETY, BREAK_AND_RUN, MANUAL }
