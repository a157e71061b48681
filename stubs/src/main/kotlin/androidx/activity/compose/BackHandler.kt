/*
 * Stands in for androidx.activity.compose's BackHandler (Google's Maven is not reachable here): while it is in the
 * composition and enabled, the activity's back press (the host's, e.g. activity.onBackPressed()) runs onBack.
 */
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    // The activity comes from LocalContext; the library takes the OnBackPressedDispatcher from
    // LocalOnBackPressedDispatcherOwner and adds an OnBackPressedCallback to it.
    val activity = LocalContext.current.componentActivity("BackHandler")
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity, callback) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}

/** The ComponentActivity that this context is, or wraps. */
internal fun Context.componentActivity(caller: String): ComponentActivity {
    var context: Context = this
    while (context !is ComponentActivity) {
        context = (context as? ContextWrapper)?.baseContext
            ?: error("$caller needs a ComponentActivity as LocalContext; got $this")
    }
    return context
}
