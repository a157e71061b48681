/*
 * Shows the shared policy text in a modal bottom sheet for reading only. It has its own scroll
 * state, touches no consent state or preference, and every dismiss gesture just calls onDismiss.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * The privacy policy to read again from Settings; it asks for nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadOnlyPrivacyPolicyBottomSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = spotifyDarkGray
    ) {
        // The 24dp horizontal padding matches the policy text below, so the title and sections
        // line up.
        Text(
            "Privacy Policy & Terms",
            color = spotifyWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // moves with it. Unlike the consent dialog, this sheet has no height cap and no check for
        // reaching the end.
        PrivacyPolicyText(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }
}
