/*
 * Sends the current Firebase user a verification e-mail, with verificationSending as an in-flight
 * guard so repeated taps cannot start a second request. The completion reopens the account panel
 * and shows either success or the failure text.
 */
package com.talnetor

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth

/**
 * The Account Setup panel's SEND VERIFICATION: mails the signed-in user a confirmation link and
 * keeps the panel open with the outcome.
 */
internal fun sendVerificationFromAccountSetup(
    auth: FirebaseAuth,
    verificationMessage: MutableState<String>,
    showAccount: MutableState<Boolean>,
    verificationSending: MutableState<Boolean>
) {
    if (verificationSending.value) return
    val user = auth.currentUser
    if (user == null) {
        verificationMessage.value = "Sign in to BilliardHutch first."
        return
    }
    verificationSending.value = true
    user.sendEmailVerification().addOnCompleteListener { task ->
        verificationSending.value = false
        // The panel is forced open on both outcomes, so the result is visible even if the user
        // closed it while the request ran.
        showAccount.value = true
        verificationMessage.value = if (task.isSuccessful) {
            "Verification email sent. Open the link, then tap REFRESH."
        } else {
            task.exception?.message ?: "BilliardHutch could not send the verification email."
        }
    }
}
