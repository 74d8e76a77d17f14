/*
 * Gives a Compose DisposableEffect a cleanup that unregisters the given auth-state listener from
 * FirebaseAuth when the effect is disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.auth.FirebaseAuth

class AuthListenerDisposable(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        auth.removeAuthStateListener(listener)
    }
}
