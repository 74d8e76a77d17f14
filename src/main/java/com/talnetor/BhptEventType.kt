/*
 * Lists the kinds of event that a BHPT result can come from.
 */
package com.talnetor

enum class BhptEventType {
    REGIONAL_QUALIFIER,
    CHALLENGER,
    Q_SCHOOL,
    PRO_TOUR,
    MAJOR,
    WORLD_CHAMPIONSHIP,
}
