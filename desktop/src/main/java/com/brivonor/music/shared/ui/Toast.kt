package com.brivonor.music.shared.ui

/** Stub for Android Toast — no-op in CMP shared code */
object Toast {
    const val LENGTH_SHORT = 0
    const val LENGTH_LONG = 1
    /**
     * This returns the same object, so makeText(...).show() chains and shows nothing.
     */
    fun makeText(context: Any?, text: CharSequence, duration: Int): Toast = this
    fun show() { /* no-op */ }
}
