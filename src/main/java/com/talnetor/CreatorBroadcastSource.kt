/*
 * Lists the three origins a broadcast record can carry in its source field.
 */
package com.talnetor

enum class CreatorBroadcastSource {
    LEAGUE,
    TOURNAMENT,
    OTHER,
}
