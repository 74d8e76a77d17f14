/*
 * A function object that only calls repository.signOut() when invoked.
 */
package com.talnetor

internal class PlayerProfileSignOutAction(
    private val repository: BilliardHutchCloudRepository,
) : () -> Unit {
    override fun invoke() {
        repository.signOut()
    }
}
