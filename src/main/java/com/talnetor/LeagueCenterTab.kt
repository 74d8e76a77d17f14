package com.talnetor

/**
 * Private, so only code in this file can use these tabs.
 */
private enum class LeagueCenterTab { TONIGHT, SCHEDULE, STANDINGS, RULES }
