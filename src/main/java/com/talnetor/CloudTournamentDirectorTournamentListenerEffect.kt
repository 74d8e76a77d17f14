/*
 * Runs a callback once, when this composable leaves composition or when the callback passed in
 * changes.
 */
package com.talnetor

import androidx.compose.runtime.Composable

/** Runs the given callback when the effect leaves composition. */
@Composable
internal fun CloudTournamentDirectorTournamentListenerEffect(
    onDisposeEffect: () -> Unit,
) {
    // Keyed on the callback, so a new lambda ends the effect and runs the previous callback.
    androidx.compose.runtime.DisposableEffect(onDisposeEffect) {
        onDispose(onDisposeEffect)
    }
}
