// Stand-in for androidx.activity.result.contract (not served here): the permission contract.
package androidx.activity.result.contract

/**
 * No createIntent or parseResult, unlike androidx.
 */
abstract class ActivityResultContract<I, O>

class ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>()
}
