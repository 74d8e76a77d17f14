/*
 * Detaches two optional Firestore listeners when the owning Compose effect is disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class CloudLeagueCenterScreenListenerDisposable(
    private val allListener: ListenerRegistration?,
    private val myListener: ListenerRegistration?
) : DisposableEffectResult {
    /**
     * A null registration is skipped, so either listener may be absent.
     */
    override fun dispose() {
        allListener?.remove()
        myListener?.remove()
    }
}
