/*
 * Eight-ball rules chapter; data-class equality compares all four fields, including rules.
 */
package com.talnetor

data class RealEightBallChapter(val id: String, val title: String, val summary: String, val rules: List<RealEightBallRule>)
