/*
 * Wraps goBack on the given navigation trail as a no-argument function.
 */
package com.talnetor

import androidx.compose.runtime.MutableState

private class GoBackAction11(
    private val navigationTrail: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() = goBack(navigationTrail)
}
