/*
 * Every colour is a top-level Compose Color built from a 0xAARRGGBB literal with full alpha, so
 * all of them are opaque. ColorAliases republishes the base palette under capitalised names, and
 * BrivonorTheme feeds it into the Material scheme; the genre colours go into neither.
 */
package com.brivonor.music.shared.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: a dark player with a green accent; text colours stay readable on every dark tone.
val spotifyGreen = Color(0xFF1DB954)
val spotifyBlack = Color(0xFF191414)
val spotifyDarkGray = Color(0xFF282828)
val spotifyCardGray = Color(0xFF333333)
val spotifyGray = Color(0xFF535353)
/**
 * Used for secondary text, such as the descriptions under settings titles, and as onSurfaceVariant
 * in BrivonorTheme.
 */
val spotifySubtextGray = Color(0xFFB3B3B3)
val spotifyWhite = Color(0xFFFFFFFF)

// Browse tiles (MusicRepository.categories): one distinct deep tone each, under white titles.
val genreTopWorld = Color(0xFF1E3264)
val genreTopFrance = Color(0xFF27408B)
val genreTopSpanish = Color(0xFFB02E0C)
val genreTopArab = Color(0xFF8D6708)
val genreTopLevant = Color(0xFF6D3A8C)
val genreTopLebanon = Color(0xFFAF1D2E)
val genreViral = Color(0xFFE8115B)
val genreRising = Color(0xFF006450)
val genreGaming = Color(0xFF5038A0)
val genrePop = Color(0xFF8C1932)
val genreHipHop = Color(0xFFBA5D07)
val genreRock = Color(0xFF7A1E1E)
val genreEDM = Color(0xFF0D73EC)
val genreRB = Color(0xFF8C67AB)
val genreChill = Color(0xFF477D95)
val genreIndie = Color(0xFF608108)
val genreWorkout = Color(0xFFD84000)
val genreFocus = Color(0xFF503750)
val genreJazz = Color(0xFF1E5A50)
val genreKPop = Color(0xFFDC148C)
val genreClassical = Color(0xFF7D4B32)
val genreAfrobeats = Color(0xFF148A08)
