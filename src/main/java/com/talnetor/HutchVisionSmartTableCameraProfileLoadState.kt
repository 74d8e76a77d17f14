/*
 * Holds load and save status for a camera profile; by default all flags are false and profile and
 * error are null.
 */
package com.talnetor

data class HutchVisionSmartTableCameraProfileLoadState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val profile: BilliardHutchSmartTableCameraProfile? = null,
    val canManage: Boolean = false,
    val errorMessage: String? = null,
)
