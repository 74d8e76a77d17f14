/*
 * Each directory entity type carries the prefix that its stable ids must start with.
 */
package com.talnetor

enum class WorldDirectoryEntityType(val prefix: String) {
    ROOM("BHW-RM-"),
    EVENT("BHW-EV-"),
    TABLE("BHW-TB-"),
    MATCH("BHW-MA-")
}
