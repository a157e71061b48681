/*
 * Stands in for androidx.activity's edge-to-edge support (Google's Maven is not reachable here): the window draws
 * behind the system bars, which take the scrim colours of the given styles.
 */
package androidx.activity

import android.graphics.Color

class SystemBarStyle private constructor(internal val scrim: Int) {
    companion object {
        /** Light content (icons) on the [scrim] colour. */
        fun dark(scrim: Int): SystemBarStyle = SystemBarStyle(scrim)
    }
}

fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
) {
    // Unlike androidx, the bar icon appearance is not set; only the bar colours change.
    window.setDecorFitsSystemWindows(false)
    @Suppress("DEPRECATION")
    window.statusBarColor = statusBarStyle.scrim
    @Suppress("DEPRECATION")
    window.navigationBarColor = navigationBarStyle.scrim
}
