/*
 * Shows a modal privacy policy dialog whose Accept button is enabled by the hasScrolledToBottom
 * flag. The same scrollState is attached to the text column and read by a snapshotFlow. The flow
 * passes each at-bottom reading to PrivacyPolicyConsentCollector, together with that flag.
 * onAccept is the only action the dialog offers.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Each string becomes one paragraph of the scrolling body. Adding text can make the body taller
 * than the 320 dp cap, and then scrolling is needed before Accept unlocks.
 */
private val PRIVACY_POLICY_TEXT = listOf(
    "Brivonor is 100% free, ad-free, and privacy-first.",
    "Your library stays on your device. Songs, playlists, artists, settings and equalizer presets are kept in the app's own storage and are never sent anywhere unless you back them up.",
    "To search and suggest music, Brivonor asks online catalogs and charts for the words you search and the artists you open. No account or personal detail is sent with these requests.",
    "Google Drive backup runs only after you sign in and start it. It writes your library and settings into a \"Brivonor Backup\" folder of your own Drive, and restore reads them back from there.",
    "You can erase suggestions or wipe all data at any time from Settings."
)

/**
 * First-run consent to the privacy policy. Accept unlocks once the policy has been scrolled to the
 * bottom (at once when it fits without scrolling); the dialog cannot be dismissed otherwise.
 */
@Composable
fun PrivacyPolicyConsentDialog(onAccept: () -> Unit) {
    val scrollState = rememberScrollState()
    // Held in remember, so the flag survives recomposition but starts over at false whenever the
    // dialog enters composition again.
    val hasScrolledToBottom = remember { mutableStateOf(false) }

    LaunchedEffect(scrollState) {
        // snapshotFlow emits only when this comparison changes, not on every scrolled pixel. When
        // the text fits within the 320 dp cap, both value and maxValue are 0, so the very first
        // emission is already true.
        snapshotFlow { scrollState.value >= scrollState.maxValue }
            .collect(PrivacyPolicyConsentCollector(hasScrolledToBottom))
    }

    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = spotifyDarkGray,
        title = { Text("Privacy Policy & Terms", color = spotifyWhite, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(scrollState)
            ) {
                // The newline appended to each paragraph leaves a blank line after it inside the
                // scrolling column.
                PRIVACY_POLICY_TEXT.forEach { paragraph ->
                    Text(
                        text = paragraph + "\n",
                        color = spotifySubtextGray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onAccept,
                enabled = hasScrolledToBottom.value,
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen, contentColor = spotifyBlack)
            ) {
                Text("Accept", fontWeight = FontWeight.Bold)
            }
        }
    )
}
