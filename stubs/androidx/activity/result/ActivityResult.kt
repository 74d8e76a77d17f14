// Stand-in for androidx.activity.result (not served here): the launcher and callback types.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

/**
 * Only launch, unlike androidx, which adds unregister.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
