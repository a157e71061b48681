package com.brivonor.music.shared.ui

/** Stub for Android Activity Result API — no-op in CMP shared code */
class ManagedActivityResultLauncher<I, O> {
    /**
     * The input is discarded and nothing is ever launched.
     */
    fun launch(input: I) { /* no-op */ }
}
