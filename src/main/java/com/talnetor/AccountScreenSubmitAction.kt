/*
 * Wraps the account form's submit step as a no-argument function object that stores the focus
 * manager, the joining flag, the repository and the busy, error, notice, email and password state
 * holders, then passes each one to accountScreenSubmit when invoked.
 */
package com.talnetor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

// Submits the account form with the screen's current state.
internal class AccountScreenSubmitAction(
    private val focusManager: FocusManager,
    private val joining: Boolean,
    private val repository: BilliardHutchCloudRepository,
    private val busyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>,
    private val noticeDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments stop the four same-typed String states from being swapped by position.
        accountScreenSubmit(
            focusManager = focusManager,
            joining = joining,
            repository = repository,
            busyDelegate = busyDelegate,
            errorDelegate = errorDelegate,
            noticeDelegate = noticeDelegate,
            emailDelegate = emailDelegate,
            passwordDelegate = passwordDelegate,
        )
    }
}
