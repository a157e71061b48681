/*
 * Each alias copies a lowercase value, so colours change only in Color.kt; SpotifyCardBg repeats
 * the card gray.
 */
package com.brivonor.music.shared.ui.theme

// The palette under the capitalised names that other files import (in a file of their own, since the
// JVM getters of both spellings would clash in one).
val SpotifyGreen = spotifyGreen
val SpotifyBlack = spotifyBlack
val SpotifyDarkGray = spotifyDarkGray
val SpotifyCardGray = spotifyCardGray
val SpotifySubtextGray = spotifySubtextGray
val SpotifyWhite = spotifyWhite
val SpotifyCardBg = spotifyCardGray
