/*
 * Wraps four pieces of Compose state in a no-argument function object; invoking it passes all four
 * to clearSelection, so the reset can be handed around as an ordinary callback.
 */
package com.talnetor

import androidx.compose.runtime.MutableState

private class CloudTournamentClearSelectionAction(
    private val selectedTournamentId: MutableState<String>,
    private val resultState: MutableState<CloudTournamentResultState?>,
    private val archiving: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clearSelection(
            selectedTournamentId,
            resultState,
            archiving,
            actionMessage
        )
    }
}
