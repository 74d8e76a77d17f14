/*
 * Chooses whether a ranking spans the whole world or one country.
 */
package com.talnetor

enum class WorldRankingScope {
    WORLD,
    COUNTRY
}
