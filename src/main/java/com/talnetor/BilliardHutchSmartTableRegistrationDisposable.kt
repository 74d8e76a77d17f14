/*
 * Compose disposal result that removes a Firestore listener registration; a null registration does
 * nothing.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

private class BilliardHutchSmartTableRegistrationDisposable(
    private val stop: ListenerRegistration?
) : DisposableEffectResult {
    override fun dispose() {
        stop?.remove()
    }
}
