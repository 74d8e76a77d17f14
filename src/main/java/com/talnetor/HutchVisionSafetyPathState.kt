/*
 * Whether the shot path was blocked; only BLOCKED earns safety points.
 */
package com.talnetor

enum class HutchVisionSafetyPathState { BLOCKED, DIRECT, UNKNOWN }
