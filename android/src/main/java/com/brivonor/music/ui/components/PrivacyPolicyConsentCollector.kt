/*
 * Latches a Compose boolean state to true on the first true value from a flow of booleans, serving
 * as the collector for the privacy dialog's scroll check.
 */
package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sets hasScrolledToBottom once the policy has been read to its end.
 */
class PrivacyPolicyConsentCollector(
    private val hasScrolledToBottom: MutableState<Boolean>
) : FlowCollector<Boolean> {
    /**
     * A false value never clears the flag, so once set it stays set.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            hasScrolledToBottom.value = true
        }
    }
}
