/*
 * Holds three cut sizes, which default to 16, 16 and 32.
 */
package com.talnetor

data class BhptQualificationPolicy(
    val qSchoolCardCut: Int = 16,
    val challengerCardCut: Int = 16,
    val protectedRankingCut: Int = 32
)
