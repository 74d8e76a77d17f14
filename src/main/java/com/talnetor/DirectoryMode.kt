/*
 * Chooses whether the directory lists individual players or teams.
 */
package com.talnetor

enum class DirectoryMode { PLAYERS, TEAMS }
