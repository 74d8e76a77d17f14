/*
 * Two-valued profile choice: STANDARD or REGIONAL_ADAPTER_REQUIRED, nothing else.
 */
package com.talnetor

enum class WorldInfrastructureProfile {
    STANDARD,
    REGIONAL_ADAPTER_REQUIRED
}
