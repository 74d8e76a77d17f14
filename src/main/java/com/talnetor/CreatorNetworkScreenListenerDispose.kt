/*
 * Compose disposal result that removes two optional Firestore listener registrations; either one
 * may be null, and a null one is skipped.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class CreatorNetworkScreenListenerDispose(
    private val channelStop: ListenerRegistration?,
    private val inboxStop: ListenerRegistration?,
) : DisposableEffectResult {
    override fun dispose() {
        channelStop?.remove()
        inboxStop?.remove()
    }
}
