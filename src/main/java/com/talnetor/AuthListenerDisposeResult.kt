/*
 * Unregisters a FirebaseAuth state listener when its Compose DisposableEffect is disposed,
 * removing the stored listener instance.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

private class AuthListenerDisposeResult(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        auth.removeAuthStateListener(listener)
    }
}
