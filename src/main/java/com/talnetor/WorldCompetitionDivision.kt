/*
 * Names the two competition divisions used here: open and junior.
 */
package com.talnetor

enum class WorldCompetitionDivision {
    OPEN,
    JUNIOR,
}
