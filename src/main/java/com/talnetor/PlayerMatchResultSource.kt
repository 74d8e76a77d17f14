/*
 * Names the two kinds of event a match result can come from.
 */
package com.talnetor

enum class PlayerMatchResultSource {
    TOURNAMENT,
    LEAGUE
}
