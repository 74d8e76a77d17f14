// Stand-in for androidx.activity (not served here): an Activity that keeps its Compose content
// for the host to show, and the activity-result API that MainActivity calls.
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

open class ComponentActivity : Activity() {
    /** The latest content given to setContent; the host composes it. */
    val composeContent = mutableStateOf<(@Composable () -> Unit)?>(null)

    @Suppress("UNCHECKED_CAST")
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> = object : ActivityResultLauncher<I>() {
        // Answers a permission request at once from the current grant, where androidx.activity
        // asks the user; other contracts do nothing.
        override fun launch(input: I) {
            when (contract) {
                is ActivityResultContracts.RequestPermission -> callback.onActivityResult(
                    (checkSelfPermission(input as String) == PackageManager.PERMISSION_GRANTED) as O
                )
            }
        }
    }
}

/** Edge-to-edge drawing has no meaning in the host. */
fun ComponentActivity.enableEdgeToEdge() = Unit
