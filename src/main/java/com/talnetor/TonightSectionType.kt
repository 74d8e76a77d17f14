/*
 * Kinds of tonight section, used as the type of a TonightSection.
 */
package com.talnetor

enum class TonightSectionType { NEXT_MATCH, PLAY_TONIGHT, WATCH_LIVE, PASSPORT, VISION_PRACTICE }
