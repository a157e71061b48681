/*
 * Stands in for androidx.activity.compose's rememberLauncherForActivityResult (Google's Maven is not reachable here):
 * launch starts what the contract makes of its input through the activity (startActivityForResult,
 * startIntentSenderForResult or requestPermissions, which the host records), and the result that the host returns to
 * the activity reaches onResult, parsed by the contract.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: State<ActivityResultContract<I, O>>,
    private val onResult: State<(O) -> Unit>
) {
    internal val requestCode: Int =
        activity.registerForResult { resultCode, data -> onResult.value(contract.value.parseResult(resultCode, data)) }

    /**
     * launch takes only the input here; the library's launcher also has a launch that takes
     * ActivityOptionsCompat.
     */
    fun launch(input: I) {
        activity.startForResult(requestCode, contract.value.createIntent(activity, input))
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    // The activity is found by unwrapping LocalContext, while the library takes its registry from
    // LocalActivityResultRegistryOwner.
    val activity = LocalContext.current.componentActivity("rememberLauncherForActivityResult")
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity) { ManagedActivityResultLauncher(activity, currentContract, currentOnResult) }
    DisposableEffect(launcher) {
        onDispose { activity.unregisterForResult(launcher.requestCode) }
    }
    return launcher
}
