/*
 * Deduplicates and tidies song lists that mix local library tracks with online tracks, whose ids
 * start with "online_", and exposes suspend entry points for online lookups. Title comparison runs
 * from normalizeSongTitleForDedup, which reduces a title to lowercase words, into
 * areTitlesDuplicate, which both list filters call after cheaper exact checks on id, numeric track
 * id and media URL. ARTIST_SPLIT_REGEX is the shared way to break an artist string into names,
 * used for title hints, primary-artist comparison, featured-artist merging and library lookup. The
 * object holds no mutable state of its own, and every fetch, search and download wrapper moves its
 * work onto Dispatchers.IO before delegating.
 */
package com.brivonor.music.data.manager

import android.content.Context
import com.brivonor.music.data.model.Artist
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.components.TrackMetadata
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OnlineMusicManager {

    private const val JAMENDO_CLIENT_ID = "YOUR_JAMENDO_CLIENT_ID"
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * Has two alternatives: a bracketed group starting with feat, ft, featuring, with or prod by
     * captures up to the closing bracket in group 1, and an unbracketed feat, ft or featuring
     * captures in group 2 up to a dash, opening bracket or newline. Example: "Song (feat. Bob &
     * Carol)" gives group 1 "Bob & Carol".
     */
    private val FEAT_REGEX = Regex(
        "(?i)[\\(\\[]\\s*(?:feat\\.?|ft\\.?|featuring|with|prod\\.?\\s*by)\\s+([^\\)\\]]+)[\\)\\]]|(?:^|\\s+)(?:feat\\.?|ft\\.?|featuring)\\s+([^-(\\[\\n]+)",
        RegexOption.IGNORE_CASE
    )
    /**
     * Splits on commas, ampersands, semicolons and the whole words "and" and "x", so "Tom and
     * Jerry x Bob" splits into Tom, Jerry and Bob. A single name that contains one of these words
     * is split too.
     */
    internal val ARTIST_SPLIT_REGEX = Regex("\\s*(?:,|&|;|\\band\\b|\\bx\\b)\\s*", RegexOption.IGNORE_CASE)
    /**
     * Matches one bracketed group with no closing bracket inside it, and an opening paren may
     * close with a square bracket or the other way round.
     */
    private val ANY_PAREN_OR_BRACKET_REGEX = Regex("[\\(\\[][^\\)\\]]*[\\)\\]]")
    /**
     * Needs whitespace before the keyword, so a title that starts with "feat" keeps it.
     */
    private val UNPAREN_FEAT_SUFFIX_REGEX = Regex("(?i)\\s+(?:feat\\.?|ft\\.?|featuring|prod\\.?\\s*by)\\s+.*$")
    /**
     * Needs whitespace on both sides of the dash, so hyphenated words such as "Re-Up" are not
     * split.
     */
    private val DASH_SPLIT_REGEX = Regex("\\s+[-–—]\\s+")
    private val NON_ALPHANUM_REGEX = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Strips every bracketed group and any trailing feat/prod-by suffix, keeps one dash
     * chunk, lowercases, then collapses each run of non-letter, non-digit characters to one space.
     * With hint "Artist", "Artist - Song (Remix) feat. X" becomes "song".
     */
    fun normalizeSongTitleForDedup(rawTitle: String, artistHint: String = ""): String {
        // A blank title gives an empty result, which areTitlesDuplicate never treats as a
        // duplicate.
        if (rawTitle.isBlank()) return ""

        var working = ANY_PAREN_OR_BRACKET_REGEX.replace(rawTitle, " ")
        working = UNPAREN_FEAT_SUFFIX_REGEX.replace(working, " ").trim()

        // "Artist - Title" style: drop the chunk that looks like the artist name
        if (DASH_SPLIT_REGEX.containsMatchIn(working)) {
            val dashParts = DASH_SPLIT_REGEX
                .split(working)
                .map { it.trim() }
                .filter { it.isNotBlank() }

            // Only the first two chunks are used, so for "A - B - C" the result is A or B, and C
            // is always dropped.
            if (dashParts.size >= 2) {
                val artistTokens = ARTIST_SPLIT_REGEX
                    .split(artistHint)
                    .map { it.trim().lowercase(Locale.ROOT) }
                    .filter { it.isNotBlank() }

                val firstChunk = dashParts[0].lowercase(Locale.ROOT)
                // The test is a substring match, so hint "Bob" also matches a first chunk "Bobby
                // Lee". Without a hint, the first chunk is kept as the title.
                val likelyArtistPrefix = artistTokens.isNotEmpty() && artistTokens.any { firstChunk.contains(it) }
                working = if (likelyArtistPrefix) dashParts[1] else dashParts[0]
            }
        }

        val normalized = working
            .lowercase(Locale.ROOT)
            .replace(NON_ALPHANUM_REGEX, " ")
            .trim()
            .replace(Regex("\\s+"), " ")

        // If stripping left nothing, the whole raw title is normalized instead. For example,
        // "(Intro)" becomes "intro" and not an empty string.
        if (normalized.isNotBlank()) return normalized

        return rawTitle
            .lowercase(Locale.ROOT)
            .replace(NON_ALPHANUM_REGEX, " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Two titles match when their normalized forms are equal, or when the shorter title's words
     * form the start or end of the longer title's words. Example: "Shape of You" and "Shape of You
     * Acoustic Version" match as a prefix.
     */
    fun areTitlesDuplicate(titleA: String, titleB: String, artistHint: String = ""): Boolean {
        val normalizedA = normalizeSongTitleForDedup(titleA, artistHint)
        val normalizedB = normalizeSongTitleForDedup(titleB, artistHint)
        if (normalizedA.isBlank() || normalizedB.isBlank()) return false
        if (normalizedA == normalizedB) return true

        val tokensA = normalizedA.split(" ").filter { it.isNotBlank() }
        val tokensB = normalizedB.split(" ").filter { it.isNotBlank() }
        val shorterTokens = if (tokensA.size <= tokensB.size) tokensA else tokensB
        val longerTokens = if (tokensA.size <= tokensB.size) tokensB else tokensA
        // A single short word is too weak to call two titles the same
        if (shorterTokens.isEmpty() || (shorterTokens.size < 2 && shorterTokens.firstOrNull()?.length ?: 0 < 5)) return false

        // Only a whole-word prefix or suffix counts, so a shorter title found in the middle of a
        // longer one is not a duplicate.
        val isSubsequencePrefix = longerTokens.take(shorterTokens.size) == shorterTokens
        val isSubsequenceSuffix = longerTokens.takeLast(shorterTokens.size) == shorterTokens
        return isSubsequencePrefix || isSubsequenceSuffix
    }

    /**
     * For example, "online_itunes_12345" gives "12345". A non-digit or empty suffix, or any other
     * prefix, gives null.
     */
    fun extractRawOnlineTrackId(songId: String): String? {
        if (!songId.startsWith("online_rss_") && !songId.startsWith("online_itunes_")) return null
        val suffix = songId.substringAfterLast("_").trim()
        return suffix.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
    }

    /**
     * Keeps only the online songs, in input order, with the first occurrence winning. Songs
     * without the online_ prefix are never returned.
     */
    fun deduplicateTrialSongs(songs: List<Song>, samePlaylistContext: Boolean = true, artistHint: String = ""): List<Song> {
        val trialSongs = songs.filter { it.id.startsWith("online_") }
        if (trialSongs.isEmpty()) return emptyList()
        val seenIds = linkedSetOf<String>()
        val seenRawTrackIds = linkedSetOf<String>()
        val seenMediaUrls = linkedSetOf<String>()
        val deduplicated = mutableListOf<Song>()

        for (song in trialSongs) {
            // The cheap exact checks run first. The title check that follows compares against
            // every song kept so far, so its cost grows with the size of the result.
            if (song.id in seenIds) continue

            val rawTrackId = extractRawOnlineTrackId(song.id)
            // The same numeric id under both the rss and itunes prefixes counts as one track.
            if (rawTrackId != null && rawTrackId in seenRawTrackIds) continue

            val normalizedMediaUrl = song.mediaUrl.trim()
            if (normalizedMediaUrl.isNotBlank() && normalizedMediaUrl in seenMediaUrls) continue

            // In same-playlist mode, all titles share one artist hint. Otherwise, titles are
            // compared only when the first-listed artists are equal after lowercasing, and two
            // blank artists count as equal.
            val semanticDuplicate = deduplicated.any { existing ->
                if (samePlaylistContext) {
                    areTitlesDuplicate(existing.title, song.title, artistHint)
                } else {
                    val existingArtist = ARTIST_SPLIT_REGEX.split(existing.artist).firstOrNull()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                    val songArtist = ARTIST_SPLIT_REGEX.split(song.artist).firstOrNull()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                    existingArtist == songArtist && areTitlesDuplicate(existing.title, song.title, existingArtist)
                }
            }
            if (semanticDuplicate) continue

            // Keys are recorded only after a song is accepted, so a rejected song never blocks a
            // later one.
            seenIds.add(song.id)
            if (rawTrackId != null) seenRawTrackIds.add(rawTrackId)
            if (normalizedMediaUrl.isNotBlank()) seenMediaUrls.add(normalizedMediaUrl)
            deduplicated.add(song)
        }
        return deduplicated
    }

    fun deduplicateSongsPreferLocal(songs: List<Song>, samePlaylistContext: Boolean = true, localLibrarySongsForArtist: List<Song> = emptyList(), artistHint: String = ""): List<Song> {
        if (songs.isEmpty()) return emptyList()
        
        // Local songs from the input and from the supplied library list are merged, with repeated
        // ids collapsed, so each online song is checked against both sources.
        val allLocalSongs = songs.filter { !it.id.startsWith("online_") } + localLibrarySongsForArtist.filter { !it.id.startsWith("online_") }
        val uniqueLocalSongs = allLocalSongs.distinctBy { it.id }
        
        val seenIds = linkedSetOf<String>()
        val seenRawTrackIds = linkedSetOf<String>()
        val seenMediaUrls = linkedSetOf<String>()
        val deduplicated = mutableListOf<Song>()

        for (song in songs) {
            val isOnline = song.id.startsWith("online_")
            
            // Online songs already present in the local library are dropped
            if (isOnline) {
                // This check ignores samePlaylistContext and compares no artists. With a blank
                // artistHint, each local song's own artist is used to strip a dash prefix, so
                // local "Song" by "Artist" drops online "Artist - Song (Official Audio)".
                val isVerbatimMatch = uniqueLocalSongs.any { local ->
                    val effectiveArtistHint = if (artistHint.isBlank()) local.artist else artistHint
                    areTitlesDuplicate(local.title, song.title, effectiveArtistHint)
                }
                if (isVerbatimMatch) continue
            }

            // Local songs skip the library check but still go through the id, URL and title checks
            // against earlier kept songs, so a later local copy is dropped.
            if (song.id in seenIds) continue

            val rawTrackId = extractRawOnlineTrackId(song.id)
            if (rawTrackId != null && rawTrackId in seenRawTrackIds) continue

            val normalizedMediaUrl = song.mediaUrl.trim()
            if (normalizedMediaUrl.isNotBlank() && normalizedMediaUrl in seenMediaUrls) continue

            val semanticDuplicate = deduplicated.any { existing ->
                if (samePlaylistContext) {
                    areTitlesDuplicate(existing.title, song.title, artistHint)
                } else {
                    val existingArtist = ARTIST_SPLIT_REGEX.split(existing.artist).firstOrNull()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                    val songArtist = ARTIST_SPLIT_REGEX.split(song.artist).firstOrNull()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                    existingArtist == songArtist && areTitlesDuplicate(existing.title, song.title, existingArtist)
                }
            }
            if (semanticDuplicate) continue

            seenIds.add(song.id)
            if (rawTrackId != null) seenRawTrackIds.add(rawTrackId)
            if (normalizedMediaUrl.isNotBlank()) seenMediaUrls.add(normalizedMediaUrl)
            deduplicated.add(song)
        }
        return deduplicated
    }

    /**
     * Returns the base artist followed by featured names taken from the title, or from
     * collectionName when the title yields none. Example: artist "Alice" with title "Song (feat.
     * Bob & Carol)" gives "Alice, Bob, Carol".
     */
    fun resolveActualTrackArtists(rawTrackArtist: String, trackTitle: String, collectionName: String = "", fallbackArtist: String = "Unknown Artist"): String {
        val cleanBaseArtist = rawTrackArtist.trim().ifBlank { fallbackArtist.trim() }
        val artistNamesInArtistString = ARTIST_SPLIT_REGEX
            .split(cleanBaseArtist)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableList()
        
        val featParts = mutableListOf<String>()
        FEAT_REGEX.findAll(trackTitle).forEach { match ->
            val extracted = match.groups[1]?.value?.trim() ?: match.groups[2]?.value?.trim() ?: ""
            if (extracted.isNotBlank()) featParts.add(extracted)
        }
        // Fall back to the album/collection name when the title names no featured artists
        if (featParts.isEmpty() && collectionName.isNotBlank()) {
            FEAT_REGEX.findAll(collectionName).forEach { match ->
                val extracted = match.groups[1]?.value?.trim() ?: match.groups[2]?.value?.trim() ?: ""
                if (extracted.isNotBlank()) featParts.add(extracted)
            }
        }

        val featuredArtistNames = mutableListOf<String>()
        for (part in featParts) {
            val names = ARTIST_SPLIT_REGEX.split(part).map { it.trim() }.filter { it.isNotBlank() }
            for (n in names) {
                // A name is skipped when it equals a listed artist or appears anywhere in the base
                // string, ignoring case, so base "Bobby Lee" also hides a featured "Bob". A
                // featured name that repeats is added only once.
                if (artistNamesInArtistString.none { it.equals(n, ignoreCase = true) || cleanBaseArtist.contains(n, ignoreCase = true) } &&
                    featuredArtistNames.none { it.equals(n, ignoreCase = true) }) {
                    featuredArtistNames.add(n)
                }
            }
        }

        // The base string is kept as written, and only the featured names are appended,
        // comma-separated.
        return if (featuredArtistNames.isEmpty()) cleanBaseArtist else "$cleanBaseArtist, ${featuredArtistNames.joinToString(", ")}"
    }

    /**
     * Reads the current value of MusicRepository.songs, so the result is a snapshot taken at call
     * time.
     */
    fun getLocalSongsForArtistName(artistName: String): List<Song> {
        val artists = ARTIST_SPLIT_REGEX.split(artistName).map { it.trim() }.filter { it.isNotBlank() }
        // When splitting leaves no names, the trimmed whole string is used instead. For a blank
        // name that string is empty, which every artist contains, so every local song is returned.
        val target = artists.ifEmpty { listOf(artistName.trim()) }
        return MusicRepository.songs.value.filter { song ->
            !song.id.startsWith("online_") && target.any { song.artist.contains(it, ignoreCase = true) }
        }
    }

    // Stores the ids of the given liked songs in the app preferences.
    fun saveLikedSongs(context: Context, songs: List<Song>) {
        // The stored set replaces the previous one, so an empty list clears all likes and repeated
        // ids collapse. apply() writes to disk asynchronously.
        context.getSharedPreferences("brivonor_prefs", Context.MODE_PRIVATE).edit().putStringSet("liked_song_ids", songs.map { it.id }.toSet()).apply()
    }

    /**
     * Each wrapper below runs its delegate on Dispatchers.IO and suspends the caller until the
     * delegate returns.
     */
    suspend fun fetchPopularArtistsLive(): List<Artist> = withContext(Dispatchers.IO) { loadPopularArtists() }
    suspend fun fetchFeaturedMixesLive(): List<Playlist> = withContext(Dispatchers.IO) { loadFeaturedMixes() }
    /**
     * The arguments reach the delegate in a different order than they are declared:
     * excludeLocalSongs and existingSongs come before existingSongIds and limit.
     */
    suspend fun fetchMoreSongsForArtist(artistName: String, existingSongIds: Set<String> = emptySet(), limit: Int = 40, existingSongs: List<Song> = emptyList(), excludeLocalSongs: Boolean = false): List<Song> = withContext(Dispatchers.IO) { loadMoreSongsForArtist(artistName, excludeLocalSongs, existingSongs, existingSongIds, limit) }
    suspend fun searchOnlineTracks(query: String, onLiveTracksBatch: ((List<OnlineTrack>) -> Unit)? = null): List<OnlineTrack> = withContext(Dispatchers.IO) { searchTracks(query, onLiveTracksBatch) }
    suspend fun resolveStreamUrl(track: OnlineTrack): String? = withContext(Dispatchers.IO) { loadStreamUrl(track) }
    /**
     * Unlike resolveStreamUrl, this returns a non-null String.
     */
    suspend fun resolveStreamUrlForSong(song: Song): String = withContext(Dispatchers.IO) { loadStreamUrlForSong(song) }
    /**
     * The context goes last to this delegate but first in downloadDirectAudioStream. Both wrappers
     * default qualityKbps to 320.
     */
    suspend fun downloadVideoUrlWithMetadata(context: Context, videoUrl: String, metadata: TrackMetadata, qualityKbps: Int = 320): Song? = withContext(Dispatchers.IO) { loadVideoUrlWithMetadata(videoUrl, metadata, qualityKbps, context) }
    suspend fun downloadDirectAudioStream(context: Context, track: OnlineTrack, qualityKbps: Int = 320): Song? = withContext(Dispatchers.IO) { loadDirectAudioStream(context, track, qualityKbps) }
}
