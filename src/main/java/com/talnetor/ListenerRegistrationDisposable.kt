/*
 * Lets a Compose DisposableEffect remove a Firestore listener when it is disposed; a null
 * registration makes disposal do nothing.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenerRegistrationDisposable(
    private val registration: ListenerRegistration?,
) : DisposableEffectResult {
    override fun dispose() {
        registration?.remove()
    }
}
