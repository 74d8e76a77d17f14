/*
 * Each class carries a ranking weight, from 0.50 up to 3.00.
 */
package com.talnetor

enum class BhptEventClass(
    val rankingMultiplier: Double
) {
    CHALLENGER(0.50),
    PRO_250(1.00),
    PRO_500(1.50),
    MAJOR_1000(2.00),
    WORLD_CHAMPIONSHIP(3.00)
}
