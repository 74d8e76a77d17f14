/*
 * Invoking it calls repository.signOut(), and it keeps no state of its own.
 */
package com.talnetor

internal class VerifyEmailSignOutAction(
    private val repository: BilliardHutchCloudRepository,
) : () -> Unit {
    override fun invoke() {
        repository.signOut()
    }
}
