/*
 * Supplies a Compose DisposableEffect result whose dispose call performs no cleanup.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class BilliardHutchSmartTableDisposable2 : DisposableEffectResult {
    override fun dispose() {}
}
