/*
 * Names four time windows: LIVE_NOW, TONIGHT, NEXT_7_DAYS and ANY.
 */
package com.talnetor

enum class FindPlayTimeWindow {
    LIVE_NOW,
    TONIGHT,
    NEXT_7_DAYS,
    ANY
}
