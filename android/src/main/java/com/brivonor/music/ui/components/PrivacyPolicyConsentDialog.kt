/*
 * Shows the privacy policy in a dialog that can only be closed by accepting. The scroll position
 * is turned into a flow of whether the end is reached, and PrivacyPolicyConsentCollector latches
 * that into hasScrolledToBottom, which enables Accept. Accept stores consent through
 * PrivacyPolicyManager and then calls onConsentAccepted. PrivacyPolicyText is shared with the
 * read-only sheet, and each caller supplies its own scrolling and size modifiers.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * The app's privacy policy and terms, section by section.
 */
internal val privacyPolicySections = listOf(
    "Your library stays on your device" to
        "Songs you import, your playlists, artists, likes and settings are stored in the app's own storage on this device. Nothing is sent anywhere unless you turn on a feature that needs it.",
    "Online search and suggestions" to
        "Searching online tracks, Home suggestions and artist pages send your search words or artist names to public music catalogues to fetch results, previews and artwork. You can switch online suggestions off in Settings.",
    "Google Drive backup" to
        "If you sign in with Google and start a backup, your library and settings are copied to a folder in your own Google Drive, and restored from it on request. The app asks only for access to the files it creates. Signing out stops all syncing.",
    "Downloads and exports" to
        "Audio you download or export is saved on this device, in the app's storage or in your Downloads folder.",
    "No ads, no tracking" to
        "Brivonor Music shows no ads, sells nothing and collects no analytics. Wiping all data in Settings removes everything the app stored on this device."
)

/**
 * The policy text in a scrolling column.
 */
@Composable
internal fun PrivacyPolicyText(modifier: Modifier = Modifier) {
    // The column neither scrolls nor limits its own height; both come from the modifier the caller
    // passes in.
    Column(modifier = modifier) {
        // Each entry is a heading and body Pair, destructured here and drawn in list order.
        privacyPolicySections.forEach { (heading, body) ->
            Text(heading, color = spotifyWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(modifier = Modifier.height(4.dp))
            Text(body, color = spotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
            // The 12dp gap also follows the last section, which leaves space at the bottom of the
            // scrolled text.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

/**
 * Shown on first run until the policy is accepted. It cannot be dismissed, and Accept unlocks
 * once the text has been scrolled to its end; accepting is saved here before onConsentAccepted.
 */
@Composable
fun PrivacyPolicyConsentDialog(onConsentAccepted: () -> Unit) {
    // The context is read during composition because LocalContext cannot be read inside the
    // non-composable onClick lambda where it is used.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // This is a plain remember, so the latch starts again at false whenever the dialog leaves
    // composition and comes back.
    val hasScrolledToBottom = remember { mutableStateOf(false) }

    // Text shorter than the dialog cannot scroll, so its end counts as reached at once.
    LaunchedEffect(scrollState) {
        // snapshotFlow reruns this comparison whenever value or maxValue changes and emits only
        // when the result differs from the previous one. The effect is keyed on the remembered
        // scrollState, so it starts once per dialog.
        snapshotFlow { scrollState.value >= scrollState.maxValue }
            .collect(PrivacyPolicyConsentCollector(hasScrolledToBottom))
    }

    // An empty onDismissRequest, together with both dismiss properties turned off, leaves Accept
    // as the only way out. The dialog still shows until the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("Privacy Policy & Terms", color = spotifyWhite, fontWeight = FontWeight.Bold) },
        text = {
            PrivacyPolicyText(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(scrollState)
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    PrivacyPolicyManager.setPrivacyAccepted(context, true)
                    onConsentAccepted()
                },
                enabled = hasScrolledToBottom.value,
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
            ) {
                // On click, the flag is written before onConsentAccepted runs. SharedPreferences
                // apply updates the in-memory value at once, so isPrivacyAccepted already returns
                // true inside that callback.
                Text("Accept", color = spotifyBlack, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = spotifyDarkGray
    )
}
