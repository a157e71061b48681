/*
 * Stands in for Android Compose's AndroidView, which Compose for Desktop lacks: the view is made once by the factory
 * with the composition's Context and kept, update runs on it after every composition, onRelease when it leaves the
 * composition, and the modifier lays out the space it takes (Compose for Desktop cannot draw an android.view.View).
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {}
) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view) { onDispose { onRelease(view) } }
    // Only lays out empty space, where the library's AndroidView embeds and draws the view.
    Box(modifier)
}
