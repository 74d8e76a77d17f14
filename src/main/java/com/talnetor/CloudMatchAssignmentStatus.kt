/*
 * The states an assignment can report; validate does not check them.
 */
package com.talnetor

enum class CloudMatchAssignmentStatus { WAITING, READY, LIVE, PAUSED, COMPLETE, CANCELLED }
