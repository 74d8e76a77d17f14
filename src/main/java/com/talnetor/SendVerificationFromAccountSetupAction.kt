/*
 * Wraps sendVerificationFromAccountSetup as a () -> Unit callback, holding the FirebaseAuth
 * instance and the message, account-visibility and sending-flag states that it reads or updates.
 */
package com.talnetor

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth

internal class SendVerificationFromAccountSetupAction(
    private val auth: FirebaseAuth,
    private val verificationMessage: MutableState<String>,
    private val showAccount: MutableState<Boolean>,
    private val verificationSending: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        sendVerificationFromAccountSetup(auth, verificationMessage, showAccount, verificationSending)
    }
}
