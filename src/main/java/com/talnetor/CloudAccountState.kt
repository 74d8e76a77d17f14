/*
 * Represents the account as still loading, signed out, or signed in with its session.
 */
package com.talnetor

sealed interface CloudAccountState {
    data object Loading : CloudAccountState
    data object SignedOut : CloudAccountState
    data class SignedIn(val session: CloudAccountSession) : CloudAccountState
}
