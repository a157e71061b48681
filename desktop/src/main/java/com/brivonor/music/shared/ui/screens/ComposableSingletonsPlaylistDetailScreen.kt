/*
 * Provides a fixed set of small icon and text composables, each stored as a (Composer, Int) ->
 * Unit value that callers hand to slots expecting composable content. Each val is built once, when
 * the object is first loaded, by composableLambdaInstance with a fixed integer key and false, so
 * every use reuses one instance. The bodies read no parameters or outer state, and they share no
 * mutable state or required call order. Colours come from SpotifyWhite, SpotifySubtextGray or a
 * literal ARGB Color.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

// Shared, state-free composable lambdas used by PlaylistDetailScreen, keyed by their group ids.
@Suppress("ktlint")
internal object `ComposableSingletons$PlaylistDetailScreenKt` {
    /**
     * The first argument, 358115845, is the group key that lets the runtime match this content
     * across recompositions. The key is repeated in the val's name, and false marks the lambda as
     * not tracked because it captures nothing.
     */
    internal val `lambda$358115845`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            358115845,
            false,
        ) @Composable {
            // The non-null contentDescription makes this icon readable by accessibility services,
            // unlike the icons further down that pass null.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * A leading underscore in a name stands in for the minus sign, so lambda$_1912185312 wraps key
     * -1912185312. Keep name and key in step when adding entries.
     */
    internal val `lambda$_1912185312`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1912185312,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "Edit Playlist or Artist",
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * This icon and the "Delete Song" text that follows share the literal Color(0xFFC084FC), so
     * their tints differ from the SpotifyWhite entries.
     */
    internal val `lambda$_2070201964`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -2070201964,
            false,
        ) @Composable {
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and any accessible label must come from separate text.
            Icon(
                imageVector = Icons.Filled.DeleteForever,
                contentDescription = null,
                tint = Color(0xFFC084FC),
            )
        } as (Composer, Int) -> Unit
    /**
     * The text is a fixed literal with only its colour set, so its size and weight come from the
     * surrounding text style.
     */
    internal val `lambda$_633589295`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -633589295,
            false,
        ) @Composable {
            Text(
                text = "Delete Song",
                color = Color(0xFFC084FC),
            )
        } as (Composer, Int) -> Unit
    /**
     * Like the other icon-only entries with a null description, this one sets no size and keeps
     * the Icon default.
     */
    internal val `lambda$_1671489197`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1671489197,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.Download,
                contentDescription = null,
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * Each label text below repeats this pattern: a literal string tinted SpotifyWhite.
     */
    internal val `lambda$_234876528`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -234876528,
            false,
        ) @Composable {
            Text(
                text = "Export to Downloads",
                color = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * The Person icon is decorative here too and draws in SpotifyWhite.
     */
    internal val `lambda$_1272776430`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1272776430,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * The key 163836239 is positive, so the name has no underscore.
     */
    internal val `lambda$163836239`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            163836239,
            false,
        ) @Composable {
            Text(
                text = "Edit Affiliated Artists",
                color = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * Edit appears twice with different descriptions: here it is null, while under key -1912185312
     * it is "Edit Playlist or Artist". The two are separate instances and are not interchangeable
     * for accessibility.
     */
    internal val `lambda$_874063663`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -874063663,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = null,
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * The "&" is ordinary text in a Kotlin string and needs no escaping.
     */
    internal val `lambda$562549006`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            562549006,
            false,
        ) @Composable {
            Text(
                text = "Edit Cover Art & Title",
                color = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * Delete here is tinted SpotifyWhite, while DeleteForever uses the literal ARGB tint.
     */
    internal val `lambda$_475350896`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -475350896,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = null,
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * This entry follows the same fixed-literal label pattern as the other text lambdas.
     */
    internal val `lambda$961261773`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            961261773,
            false,
        ) @Composable {
            Text(
                text = "Remove from Playlist",
                color = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * PlaylistAdd comes from the AutoMirrored set, so it flips in right-to-left layouts, as do
     * ArrowBack and Sort.
     */
    internal val `lambda$_958659559`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -958659559,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
                contentDescription = null,
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * This label is also drawn in SpotifyWhite.
     */
    internal val `lambda$803727254`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            803727254,
            false,
        ) @Composable {
            Text(
                text = "Add to Playlist",
                color = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    /**
     * "Options" gives this overflow icon an accessible name, since it is the only content of its
     * slot.
     */
    internal val `lambda$_1440328562`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1440328562,
            false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "Options",
                tint = SpotifyWhite,
            )
        } as (Composer, Int) -> Unit
    internal val `lambda$_196532163`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -196532163,
            false,
        ) @Composable {
            // Only this entry and the Sort icon set an explicit size. Here Modifier.size(22.dp)
            // fixes both dimensions at 22 dp, whatever the Icon default is.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Remove Trial Song",
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFC084FC),
            )
        } as (Composer, Int) -> Unit
    internal val `lambda$_952818068`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -952818068,
            false,
        ) @Composable {
            // The Sort icon is drawn at 28 dp and tinted SpotifySubtextGray instead of white.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Sort,
                contentDescription = "Sort Playlist",
                modifier = Modifier.size(28.dp),
                tint = SpotifySubtextGray,
            )
        } as (Composer, Int) -> Unit
    internal val `lambda$_708510015`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -708510015,
            false,
        ) @Composable {
            // The style starts from MaterialTheme.typography.titleMedium and then overrides it.
            // The font size is 18 sp, the weight is Black, and the letter spacing is -2 sp, which
            // draws the two characters closer than their normal advance. Because the style reads
            // MaterialTheme, its base follows whatever theme encloses the call site.
            Text(
                text = "XX",
                color = Color(0xFFC084FC),
                style =
                    MaterialTheme.typography.titleMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-2).sp,
                    ),
            )
        } as (Composer, Int) -> Unit
}
