package com.talnetor

import androidx.compose.runtime.Composable

/** Effect whose disposal does nothing. */
@Composable
internal fun CloudTournamentDirectorNoTournamentEffect() {
    // Keyed on Unit, so recomposition never restarts this effect.
    androidx.compose.runtime.DisposableEffect(Unit) { onDispose {} }
}
