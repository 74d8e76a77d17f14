/*
 * Lists the three vision verification outcomes: not verified, partial and vision verified.
 */
package com.talnetor

enum class HutchVisionVerificationStatus { NOT_VERIFIED, PARTIAL, VISION_VERIFIED }
