package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Each entry is one shared lambda instance, built once when the object loads and reused on every
 * composition. None of them captures local state, only fixed strings, icons, sizes and theme
 * colors, so one instance can serve every call site. Passing the same instance each time also lets
 * Compose see the slot parameter as unchanged and skip redrawing it. A lambda that reads state or
 * parameters cannot live here, because it would keep the values it saw first. Icons with a
 * contentDescription stand alone as the only content of their slot, so screen readers announce
 * that text. Icons with a null description sit beside a Text label in the same menu item or row,
 * and the label is what gets read; giving them a description too would announce the action twice.
 * Color(0xFFC084FC) is written out three times, on the remove and delete entries, and the three
 * literals are independent, so changing one leaves the others as they are.
 */
internal object ComposableSingletonsSearchScreenKt {
    // Lambda$-1954906184
    val `lambda$_1954906184`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                tint = spotifySubtextGray,
            )
        }

    // Lambda$-1384535439
    val `lambda$_1384535439`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Clear",
                tint = spotifySubtextGray,
            )
        }

    // Lambda$-696570061
    val `lambda$_696570061`: @Composable() (RowScope.() -> Unit) =
        {
            Icon(Icons.Default.Search, modifier = Modifier.size(18.dp), tint = spotifyBlack, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Search Online Catalog", color = spotifyBlack)
        }

    // Lambda$-1379405423
    val `lambda$_1379405423`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Stream Track",
                modifier = Modifier.size(28.dp),
                tint = spotifyGreen,
            )
        }

    // Lambda$-1426036344
    val `lambda$_1426036344`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "Download to Uncategorized",
                modifier = Modifier.size(24.dp),
                tint = spotifyWhite,
            )
        }

    // Lambda$332917997
    val `lambda$332917997`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove Trial Song",
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFC084FC),
            )
        }

    // Lambda$-819434372
    val `lambda$_819434372`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "More Options",
                tint = spotifyWhite,
            )
        }

    // Lambda$270084212
    val `lambda$270084212`: @Composable () -> Unit =
        {
            Text(
                text = "Add to Playlist",
                color = spotifyWhite,
            )
        }

    // Lambda$-1828356719
    val `lambda$_1828356719`: @Composable() (() -> Unit) =
        {
            Icon(Icons.AutoMirrored.Filled.PlaylistAdd, tint = spotifyWhite, contentDescription = null)
        }

    // Lambda$1331999325
    val `lambda$1331999325`: @Composable () -> Unit =
        {
            Text(
                text = "Edit Cover Art & Title",
                color = spotifyWhite,
            )
        }

    // Lambda$-930073542
    val `lambda$_930073542`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                tint = spotifyWhite,
            )
        }

    // Lambda$-479567876
    val `lambda$_479567876`: @Composable () -> Unit =
        {
            Text(
                text = "Edit Affiliated Artists",
                color = spotifyWhite,
            )
        }

    // Lambda$1553326553
    val `lambda$1553326553`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = spotifyWhite,
            )
        }

    // Lambda$2003832219
    val `lambda$2003832219`: @Composable () -> Unit =
        {
            Text(
                text = "Export to Downloads",
                color = spotifyWhite,
            )
        }

    // Lambda$-258240648
    val `lambda$_258240648`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = null,
                tint = spotifyWhite,
            )
        }

    // Lambda$192265018
    val `lambda$192265018`: @Composable () -> Unit =
        {
            Text(
                text = "Delete Song",
                color = Color(0xFFC084FC),
            )
        }

    // Lambda$-2069807849
    val `lambda$_2069807849`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.DeleteForever,
                contentDescription = null,
                tint = Color(0xFFC084FC),
            )
        }
}
