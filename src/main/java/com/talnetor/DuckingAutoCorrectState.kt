/*
 * Names the states of automatic ducking correction, including a safety mute.
 */
package com.talnetor

enum class DuckingAutoCorrectState { IDLE, VERIFYING, VERIFIED, CORRECTING, SAFETY_MUTED }
