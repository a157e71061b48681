package com.brivonor.music.shared.ui

import androidx.compose.runtime.Composable

/** Platform-safe stubs for Android-only Compose APIs. */

/** Stub for rememberLauncherForActivityResult — ignores the contract and returns a no-op launcher */
@Composable
fun <I, O> rememberLauncherForActivityResult(contract: Any?, onResult: (O?) -> Unit): ManagedActivityResultLauncher<I, O> {
    // The contract is ignored and onResult is never called.
    return ManagedActivityResultLauncher()
}

/** Stub for BackHandler — no-op */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
}

/** Detect desktop platform at runtime */
fun isDesktopPlatform(): Boolean {
    val vendor = System.getProperty("java.vendor") ?: ""
    val vmName = System.getProperty("java.vm.name") ?: ""
    // Android also reports os.name as Linux, so it must be ruled out first.
    if (vendor.contains("Android", ignoreCase = true) || vmName.contains("Dalvik", ignoreCase = true)) return false
    // JVM desktop: detect via os.name
    val os = System.getProperty("os.name") ?: ""
    // A missing property becomes an empty string and gives false. "Mac" matches "Mac OS X".
    return os.contains("Windows", ignoreCase = true) || os.contains("Linux", ignoreCase = true) || os.contains("Mac", ignoreCase = true)
}
