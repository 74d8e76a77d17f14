package com.talnetor

/**
 * The practice league simulator's tabs.
 */
internal enum class LeagueCenterTab { TONIGHT, SCHEDULE, STANDINGS, RULES }
