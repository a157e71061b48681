/*
 * Latches a scroll-to-bottom flag: the first true value sets the shared state, and later false
 * values never reset it.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 隐私政策收集器
 */
class PrivacyPolicyConsentCollector(
    private val hasScrolledToBottom: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            hasScrolledToBottom.value = true
        }
    }
}
