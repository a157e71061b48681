/*
 * Draws a static about card: the app name, a version line, a description, a divider and then one
 * tappable row. The composable holds no state of its own and only writes true into the
 * MutableState its caller passes in. Showing the policy and later resetting the flag to false are
 * left to whoever reads that state, since nothing here ever sets it back.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

// About card of the settings screen; tapping the privacy policy row opens the read-only policy.
@Composable
fun PrivacyPolicySection(isReadOnlyPrivacyPolicyVisible: MutableState<Boolean>) {
    // The 16dp padding insets every child, including the tappable row, from the card edge.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Brivonor Music",
            color = SpotifyWhite,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "Version 1.4.2 \u2022 An open-source app built with Kotlin to fight corporate greed",
            color = SpotifyGreen,
            style = MaterialTheme.typography.bodyMedium
        )
        // Keeps 8dp between the version line and the description.
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Brivonor is 100% free, ad-free, and privacy-first. Built natively with Kotlin and Jetpack Compose to champion open-source software and empower music lovers against corporate greed, paywalls, and data exploitation.",
            color = SpotifySubtextGray,
            style = MaterialTheme.typography.bodyMedium
        )

        // The 12dp vertical padding puts space above and below the line that separates the text
        // from the action row.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp),
            color = SpotifyBlack
        )

        // The clip comes before clickable, so the press ripple stays inside the 6dp rounded
        // corners. fillMaxWidth makes the whole width tappable, not just the text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .clickable {
                    // Writing the state recomposes its readers. Repeated taps just leave it true.
                    isReadOnlyPrivacyPolicyVisible.value = true
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text column the row's remaining width, so long text wraps
            // instead of overflowing.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Privacy Policy & Terms",
                    color = SpotifyWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "View data practices & Google Drive backup terms",
                    color = SpotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
