/*
 * Closed set of enrollment states, so a `when` over them needs no else branch.
 */
package com.talnetor

sealed interface CloudJuniorEnrollmentState {
    data object Loading : CloudJuniorEnrollmentState
    data object NotSubmitted : CloudJuniorEnrollmentState
    /**
     * Only this state holds the submitted request.
     */
    data class Submitted(val request: CloudJuniorEnrollmentRequest) : CloudJuniorEnrollmentState
    data class Error(val message: String) : CloudJuniorEnrollmentState
}
