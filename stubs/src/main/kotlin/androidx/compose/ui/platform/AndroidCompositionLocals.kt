/*
 * Stands in for Android Compose's LocalContext, which Compose for Desktop lacks: the Context of the composition,
 * provided by the androidx.activity stand-in's setContent (or by a test).
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }
