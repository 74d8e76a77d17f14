/*
 * Holds a junior's birth date, profile visibility choice and discipline codes.
 */
package com.talnetor

data class CloudJuniorEnrollmentDraft(
    val birthDate: JuniorDate,
    val publicProfileEnabled: Boolean,
    val disciplineCodes: Set<String>
)
