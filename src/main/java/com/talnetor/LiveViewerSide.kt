/*
 * Names which player a per-side field, such as breaking or atTable, refers to.
 */
package com.talnetor

enum class LiveViewerSide {
    PLAYER_ONE,
    PLAYER_TWO
}
