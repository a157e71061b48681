package com.brivonor.music.shared.ui

/** Desktop form of the Android Activity Result launcher: launch hands its input to the picker it was made with. */
class ManagedActivityResultLauncher<I, O>(private val onLaunch: (I) -> Unit = {}) {
    fun launch(input: I) {
        onLaunch(input)
    }
}
