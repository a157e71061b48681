package com.brivonor.music.shared.ui

import androidx.compose.runtime.Composable

/** No-op stand-in for LocalContext; the current context is always null. */
object LocalContext {
    /**
     * Always null, so callers must accept a null context.
     */
    val current: Any? @Composable get() = null
}
