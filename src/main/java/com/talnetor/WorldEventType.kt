/*
 * Kinds of event held in WorldEventRecord.eventType, seven fixed values.
 */
package com.talnetor

enum class WorldEventType {
    TOURNAMENT,
    LEAGUE,
    EXHIBITION,
    CHALLENGE_MATCH,
    JUNIOR_EVENT,
    ACADEMY,
    OTHER
}
