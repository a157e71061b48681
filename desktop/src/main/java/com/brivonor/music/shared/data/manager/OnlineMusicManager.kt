/*
 * Deduplicates song lists that mix local library songs with online trial tracks (ids starting with
 * "online_"), builds artist strings that include featured artists, and runs online lookups off the
 * caller's thread. Title cleanup in normalizeSongTitleForDedup feeds areTitlesDuplicate, and both
 * deduplicate functions call it only after cheaper checks on id, raw track id and media URL.
 * ARTIST_SPLIT_REGEX is the one splitter used for artist strings throughout. State lives only in
 * per-call sets, apart from getLocalSongsForArtistName, which reads the repository's current song
 * list. The suspend functions switch to Dispatchers.IO and hand off to loader functions.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OnlineMusicManager {
    /**
     * Group 1 captures a bracketed credit such as "(feat. X & Y)", and also "with" or "prod. by".
     * Group 2 captures an unbracketed "feat. X" that runs up to a dash, an opening bracket or a
     * newline.
     */
    private val FEAT_REGEX = Regex("""(?i)[\(\[]\s*(?:feat\.?|ft\.?|featuring|with|prod\.?\s*by)\s+([^\)\]]+)[\)\]]|(?:^|\s+)(?:feat\.?|ft\.?|featuring)\s+([^-(\[\n]+)""", RegexOption.IGNORE_CASE)
    /**
     * Splits on commas, "&", ";" and the whole words "and" or "x". So "A x B and C" gives A, B, C,
     * while "Max" stays whole because of the word boundaries.
     */
    internal val ARTIST_SPLIT_REGEX = Regex("""\s*(?:,|&|;|\band\b|\bx\b)\s*""", RegexOption.IGNORE_CASE)
    private val ANY_PAREN_OR_BRACKET_REGEX = Regex("""[\(\[][^\)\]]*[\)\]]""")
    private val UNPAREN_FEAT_SUFFIX_REGEX = Regex("""(?i)\s+(?:feat\.?|ft\.?|featuring|prod\.?\s*by)\s+.*$""")
    private val DASH_SPLIT_REGEX = Regex("""\s+[-–—]\s+""")
    private val NON_ALPHANUM_REGEX = Regex("""[^\p{L}\p{N}]+""")

    /**
     * Example: "Adele - Hello (Live)" with hint "Adele" becomes "Adele - Hello", then "Hello",
     * then "hello". With no hint the first part is kept, which gives "adele". A blank title
     * returns "" so callers can treat it as never matching.
     */
    fun normalizeSongTitleForDedup(rawTitle: String, artistHint: String = ""): String {
        if (rawTitle.isBlank()) return ""
        val stripped = rawTitle
            .replace(ANY_PAREN_OR_BRACKET_REGEX, " ")
            .replace(UNPAREN_FEAT_SUFFIX_REGEX, " ")
            .trim()
        // "Artist - Title" style: keep the part that does not name the artist
        val dashNormalized = if (DASH_SPLIT_REGEX.containsMatchIn(stripped)) {
            val parts = DASH_SPLIT_REGEX.split(stripped).map { it.trim() }.filter { it.isNotBlank() }
            if (parts.size >= 2) {
                // A blank hint splits into one empty token, which is filtered out. With no tokens,
                // isFirstPartArtist is false and parts[0] is chosen.
                val artistTokens = ARTIST_SPLIT_REGEX.split(artistHint)
                    .map { it.trim().lowercase() }
                    .filter { it.isNotBlank() }
                val firstLower = parts[0].lowercase()
                val isFirstPartArtist = artistTokens.isNotEmpty() && artistTokens.any { firstLower.contains(it) }
                if (isFirstPartArtist) parts[1] else parts[0]
            } else stripped
        } else stripped
        val normalized = dashNormalized
            .lowercase()
            .replace(NON_ALPHANUM_REGEX, " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
        // If stripping removed everything, as with "(Intro)", the raw title is normalized instead
        // and gives "intro". This keeps bracket-only titles comparable.
        return normalized.ifBlank {
            rawTitle.lowercase()
                .replace(NON_ALPHANUM_REGEX, " ")
                .replace(Regex("""\s+"""), " ")
                .trim()
        }
    }

    /**
     * Titles match if their normalized forms are equal, or if the shorter word list is the start
     * or end of the longer one. For example, "hello" matches "hello from the other side" by
     * prefix.
     */
    fun areTitlesDuplicate(titleA: String, titleB: String, artistHint: String = ""): Boolean {
        val normA = normalizeSongTitleForDedup(titleA, artistHint)
        val normB = normalizeSongTitleForDedup(titleB, artistHint)
        // Blank normalized titles never match, so two untitled songs are not merged.
        if (normA.isBlank() || normB.isBlank()) return false
        if (normA == normB) return true
        val wordsA = normA.split(" ").filter { it.isNotBlank() }
        val wordsB = normB.split(" ").filter { it.isNotBlank() }
        val (shortWords, longWords) = if (wordsA.size <= wordsB.size) wordsA to wordsB else wordsB to wordsA
        if (shortWords.isEmpty()) return false
        // A single short word is too weak to count as a prefix/suffix match
        if (shortWords.size < 2 && shortWords[0].length < 5) return false
        val prefixMatch = longWords.take(shortWords.size) == shortWords
        val suffixMatch = longWords.takeLast(shortWords.size) == shortWords
        return prefixMatch || suffixMatch
    }
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val JAMENDO_CLIENT_ID = "YOUR_JAMENDO_CLIENT_ID"

    // Numeric track id at the end of RSS / iTunes song ids, or null
    fun extractRawOnlineTrackId(songId: String): String? {
        if (!songId.startsWith("online_rss_") && !songId.startsWith("online_itunes_")) return null
        return songId.substringAfterLast("_").trim()
            .takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
    }

    /**
     * Keeps only "online_" songs and returns the first occurrence of each in input order. A song
     * is dropped if its id, raw track id or trimmed media URL was already kept, or if its title
     * duplicates one in the result. The seen sets grow only for kept songs, so a dropped song
     * never blocks later ones.
     */
    fun deduplicateTrialSongs(
        songs: List<Song>,
        samePlaylistContext: Boolean = true,
        artistHint: String = ""
    ): List<Song> {
        val trialOnly = songs.filter { it.id.startsWith("online_") }
        if (trialOnly.isEmpty()) return emptyList()

        val seenIds = mutableSetOf<String>()
        val seenRawTrackIds = mutableSetOf<String>()
        val seenMediaUrls = mutableSetOf<String>()
        val result = mutableListOf<Song>()

        for (song in trialOnly) {
            val songId = song.id
            if (songId in seenIds) continue

            val rawTrackId = extractRawOnlineTrackId(songId)
            if (rawTrackId != null && rawTrackId in seenRawTrackIds) continue

            val cleanMediaUrl = song.mediaUrl.trim()
            val isDuplicateUrl = cleanMediaUrl.isNotBlank() && cleanMediaUrl in seenMediaUrls
            if (isDuplicateUrl) continue

            // Comparing against every kept song makes this quadratic in the list size.
            val isDuplicateTitle = result.any { existing ->
                if (samePlaylistContext) {
                    areTitlesDuplicate(existing.title, song.title, artistHint)
                } else {
                    // Outside a single playlist, titles count as duplicates only when the first
                    // listed artist matches case-insensitively. That artist is then the hint, so
                    // an "Artist - Title" prefix is stripped.
                    val existingPrimaryArtist = existing.artist.split(ARTIST_SPLIT_REGEX)
                        .firstOrNull()
                        ?.trim()
                        ?.lowercase()
                        .orEmpty()
                    val songPrimaryArtist = song.artist.split(ARTIST_SPLIT_REGEX)
                        .firstOrNull()
                        ?.trim()
                        ?.lowercase()
                        .orEmpty()
                    existingPrimaryArtist == songPrimaryArtist &&
                        areTitlesDuplicate(existing.title, song.title, existingPrimaryArtist)
                }
            }
            if (isDuplicateTitle) continue

            seenIds += songId
            if (rawTrackId != null) seenRawTrackIds += rawTrackId
            if (cleanMediaUrl.isNotBlank()) seenMediaUrls += cleanMediaUrl
            result += song
        }

        return result
    }

    /**
     * Unlike deduplicateTrialSongs, local songs are kept here and go through the same id, URL and
     * title checks among themselves.
     */
    fun deduplicateSongsPreferLocal(
        songs: List<Song>,
        samePlaylistContext: Boolean = true,
        localLibrarySongsForArtist: List<Song> = emptyList(),
        artistHint: String = ""
    ): List<Song> {
        if (songs.isEmpty()) return emptyList()

        // Local songs from the input and from the artist's library form one reference set, with
        // repeated ids removed. Any online song is checked against this set.
        val combinedStableSongs = (songs.filterNot { it.id.startsWith("online_") } +
            localLibrarySongsForArtist.filterNot { it.id.startsWith("online_") })
            .distinctBy { it.id }

        val seenIds = mutableSetOf<String>()
        val seenRawTrackIds = mutableSetOf<String>()
        val seenMediaUrls = mutableSetOf<String>()
        val result = mutableListOf<Song>()

        for (song in songs) {
            // Online trial songs are dropped when a local song has the same title
            if (song.id.startsWith("online_")) {
                val duplicateOfStableSong = combinedStableSongs.any { stableSong ->
                    areTitlesDuplicate(
                        stableSong.title,
                        song.title,
                        artistHint.ifBlank { stableSong.artist }
                    )
                }
                if (duplicateOfStableSong) continue
            }

            val songId = song.id
            if (songId in seenIds) continue

            val rawTrackId = extractRawOnlineTrackId(songId)
            if (rawTrackId != null && rawTrackId in seenRawTrackIds) continue

            val cleanMediaUrl = song.mediaUrl.trim()
            if (cleanMediaUrl.isNotBlank() && cleanMediaUrl in seenMediaUrls) continue

            val isDuplicateTitle = result.any { existing ->
                if (samePlaylistContext) {
                    areTitlesDuplicate(existing.title, song.title, artistHint)
                } else {
                    val existingPrimaryArtist = existing.artist.split(ARTIST_SPLIT_REGEX)
                        .firstOrNull()?.trim()?.lowercase().orEmpty()
                    val songPrimaryArtist = song.artist.split(ARTIST_SPLIT_REGEX)
                        .firstOrNull()?.trim()?.lowercase().orEmpty()
                    existingPrimaryArtist == songPrimaryArtist &&
                        areTitlesDuplicate(existing.title, song.title, existingPrimaryArtist)
                }
            }
            if (isDuplicateTitle) continue

            seenIds += songId
            if (rawTrackId != null) seenRawTrackIds += rawTrackId
            if (cleanMediaUrl.isNotBlank()) seenMediaUrls += cleanMediaUrl
            result += song
        }

        return result
    }

    /**
     * Example: artist "A & B" with title "Song (feat. C, B)" returns "A & B, C". C is new, B is
     * already credited, and the original artist text is kept verbatim at the front.
     */
    fun resolveActualTrackArtists(
        rawTrackArtist: String,
        trackTitle: String,
        collectionName: String = "",
        fallbackArtist: String = "Unknown Artist"
    ): String {
        // A blank artist falls back to fallbackArtist, so the result is never built on an empty
        // base unless the fallback is blank too.
        val baseArtist = rawTrackArtist.trim().ifBlank { fallbackArtist.trim() }
        val existingIndividualArtists = baseArtist.split(ARTIST_SPLIT_REGEX)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableList()

        val callbackFeaturedArtistsList = mutableListOf<String>()
        FEAT_REGEX.findAll(trackTitle).forEach { match ->
            val extractedChunk = match.groups[1]?.value?.trim().orEmpty()
                .ifBlank { match.groups[2]?.value?.trim().orEmpty() }
            if (extractedChunk.isNotBlank()) {
                callbackFeaturedArtistsList.add(extractedChunk)
            }
        }

        // Fall back to the album name when the title names no featured artists
        if (callbackFeaturedArtistsList.isEmpty() && collectionName.isNotBlank()) {
            FEAT_REGEX.findAll(collectionName).forEach { match ->
                val extractedChunk = match.groups[1]?.value?.trim().orEmpty()
                    .ifBlank { match.groups[2]?.value?.trim().orEmpty() }
                if (extractedChunk.isNotBlank()) {
                    callbackFeaturedArtistsList.add(extractedChunk)
                }
            }
        }

        val unifiedArtists = mutableListOf<String>()
        for (featChunk in callbackFeaturedArtistsList) {
            val individualNewArtists = featChunk.split(ARTIST_SPLIT_REGEX)
                .map { it.trim() }
                .filter { it.isNotBlank() }
            for (newArtist in individualNewArtists) {
                // The substring test against the whole base string also skips names contained in
                // it. For example, "Ann" is skipped when the base is "Anna".
                val alreadyExists = existingIndividualArtists.any { existing ->
                    existing.equals(newArtist, ignoreCase = true) ||
                            baseArtist.contains(newArtist, ignoreCase = true)
                } || unifiedArtists.any { it.equals(newArtist, ignoreCase = true) }

                if (!alreadyExists) {
                    unifiedArtists.add(newArtist)
                }
            }
        }

        if (unifiedArtists.isEmpty()) {
            return baseArtist
        }
        return "$baseArtist, ${unifiedArtists.joinToString(", ")}"
    }

    /**
     * Matches by case-insensitive substring against each split name and excludes "online_" songs.
     * It filters whatever list MusicRepository.songs holds at the time of the call.
     */
    fun getLocalSongsForArtistName(artistName: String): List<Song> {
        val targetArtists = artistName.split(ARTIST_SPLIT_REGEX)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .ifEmpty { listOf(artistName.trim()) }

        return MusicRepository.songs.value.filter { song ->
            !song.id.startsWith("online_") &&
                    targetArtists.any { target -> song.artist.contains(target, ignoreCase = true) }
        }
    }

    /**
     * Each fetch/resolve wrapper below only moves its loader call onto Dispatchers.IO. The
     * loader's result or exception passes straight to the caller.
     */
    suspend fun fetchPopularArtistsLive(): List<Artist> = withContext(Dispatchers.IO) {
        loadPopularArtistsLive()
    }

    suspend fun fetchFeaturedMixesLive(): List<Playlist> = withContext(Dispatchers.IO) {
        loadFeaturedMixesLive()
    }

    suspend fun fetchMoreSongsForArtist(
        artistName: String,
        existingSongIds: Set<String> = emptySet(),
        limit: Int = 40,
        existingSongs: List<Song> = emptyList(),
        excludeLocalSongs: Boolean = false
    ): List<Song> = withContext(Dispatchers.IO) {
        loadMoreSongsForArtist(artistName, excludeLocalSongs, existingSongs, existingSongIds, limit)
    }

    suspend fun searchOnlineTracks(
        query: String,
        onLiveTracksBatch: ((List<OnlineTrack>) -> Unit)? = null
    ): List<OnlineTrack> = withContext(Dispatchers.IO) {
        loadOnlineTracks(query, onLiveTracksBatch)
    }

    suspend fun resolveStreamUrl(track: OnlineTrack): String = withContext(Dispatchers.IO) {
        loadStreamUrl(track)
    }

    suspend fun resolveStreamUrlForSong(song: Song): String = withContext(Dispatchers.IO) {
        loadStreamUrlForSong(song)
    }

    suspend fun resolveYouTubeStreamUrl(
        videoUrl: String,
        metadata: TrackMetadata,
        qualityKbps: Int = 320
    ): Song = withContext(Dispatchers.IO) {
        loadYouTubeStreamUrl(videoUrl, metadata, qualityKbps)
    }

    /**
     * No batch callback is passed, and the full result is loaded before being cut to the first
     * limit entries.
     */
    suspend fun searchITunes(query: String, limit: Int = 25): List<OnlineTrack> {
        return searchOnlineTracks(query).take(limit)
    }

    suspend fun fetchCategoryTopCharts(categoryId: String): List<OnlineTrack> {
        // The category id is used as a plain search query.
        return searchOnlineTracks(categoryId)
    }

    /**
     * Fields are passed by position in the order id, title, artist, album, cover URL, stream URL,
     * duration, genre, then the literal false. Reordering Song's constructor would silently swap
     * the values.
     */
    fun toSong(track: OnlineTrack): Song {
        return Song(
            track.id,
            track.title,
            track.artist,
            track.album,
            track.coverArtUrl,
            track.streamUrl,
            track.durationMs,
            track.genre,
            false
        )
    }
}
