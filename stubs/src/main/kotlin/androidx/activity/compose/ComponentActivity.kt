/*
 * Stands in for androidx.activity.compose's setContent (Google's Maven is not reachable here): the activity keeps the
 * content, with LocalContext and the ViewModel owner provided, for the host (Robolectric) to compose.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Unlike the library, no ComposeView is set; the content is only stored.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
            content()
        }
    }
}
