/*
 * Three labels for where a standing falls against the card cut.
 */
package com.talnetor

enum class BhptQSchoolProjection { TOUR_CARD, CUT_LINE, OUTSIDE_CUT }
