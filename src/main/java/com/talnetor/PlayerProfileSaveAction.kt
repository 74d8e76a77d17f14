/*
 * Wraps the profile save step as a no-argument function object. It stores the focus manager, an
 * onSaveStarted callback, the repository, and the busy, name, place and error state holders.
 * Because the MutableState holders themselves are stored, the callee receives the containers and
 * not copies of their values.
 */
package com.talnetor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

// Saves the player profile form with the screen's current state.
internal class PlayerProfileSaveAction(
    private val focusManager: FocusManager,
    private val onSaveStarted: () -> Unit,
    private val repository: BilliardHutchCloudRepository,
    private val busyDelegate: MutableState<Boolean>,
    private val firstNameDelegate: MutableState<String>,
    private val lastNameDelegate: MutableState<String>,
    private val cityDelegate: MutableState<String>,
    private val regionDelegate: MutableState<String>,
    private val countryDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Has no parameters, so it can be used anywhere a () -> Unit handler is expected.
     */
    override fun invoke() {
        // Named arguments keep the six same-typed String states from being swapped by position.
        playerProfileScreenSave(
            focusManager = focusManager,
            onSaveStarted = onSaveStarted,
            repository = repository,
            busyDelegate = busyDelegate,
            firstNameDelegate = firstNameDelegate,
            lastNameDelegate = lastNameDelegate,
            cityDelegate = cityDelegate,
            regionDelegate = regionDelegate,
            countryDelegate = countryDelegate,
            errorDelegate = errorDelegate,
        )
    }
}
