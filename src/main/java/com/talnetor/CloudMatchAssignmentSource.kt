/*
 * Says where an assignment comes from, which selects its assignment-ID scheme.
 */
package com.talnetor

enum class CloudMatchAssignmentSource { TOURNAMENT, LEAGUE }
