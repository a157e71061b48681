/*
 * Runs Drive backup, restore and start-time auto-sync end to end, then reads the results back from
 * Drive with a token for the same account. setUp resets the shared repository, sign-in and
 * progress objects, and buildLibrary creates one imported song with a cover in one playlist. Each
 * test starts the work through the Settings UI (withApp) or SettingsDriveViewModel. It waits with
 * waitForText or awaitOutcome, which keep idling the main looper while the Drive work runs, and
 * then inspects the files through drive, listFiles, backupFolderFiles and download.
 */
package com.brivonor.music.data.manager

import android.accounts.AccountManager
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import com.brivonor.music.MainActivity
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.components.PrivacyPolicyManager
import com.brivonor.music.ui.screens.SettingsDriveViewModel
import com.brivonor.music.ui.screens.SyncStatus
import com.brivonor.stubs.server.StandInServer
import com.brivonor.stubs.signin.GoogleSignInStandIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File as DriveFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Google Drive backup, restore and auto-sync against the stand-in Drive: from the app's start and
 * its Settings screen, and through the Settings view model as that screen calls it.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CloudBackupTest {
    /**
     * JUnit builds a new instance of this class for each test, so the email below is new in every
     * test too.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A fresh account, so each test starts with an empty drive. */
    private val email = "listener-${UUID.randomUUID().toString().take(8)}@example.com"

    private lateinit var audioBytes: ByteArray

    @Before
    fun setUp() {
        StandInServer.startOnce()
        // The repository, sign-in and progress state are objects that outlive one test.
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        // The wipe comes before initialize, so the repository loads from empty storage rather than
        // from what an earlier test saved.
        MusicRepository.wipeAllData(context)
        MusicRepository.initialize(context)
        // Clears the shared sync progress, which autoSyncAtStartUploadsTheBackupWhenEnabled waits
        // on, so an earlier test's state cannot end that wait.
        CloudBackupManager.updateProgress(0f, "", false)
    }

    /** Imports one track with a cover into the library and puts it in a playlist. */
    private fun buildLibrary(): Song {
        // The seed is drawn from 1 to 500, so the audio varies between runs, and checks compare
        // against audioBytes rather than fixed bytes.
        audioBytes = wav(seed = (1..500).random())
        val source = File(context.cacheDir, "Sunrise.wav").apply { writeBytes(audioBytes) }
        // The !! fails the test if the import is refused, and single() below holds because setUp
        // emptied the library.
        MusicRepository.addImportedSongs(listOf(LocalMusicManager.importAudioFile(context, Uri.fromFile(source))!!))
        val imported = MusicRepository.songs.value.single()
        val cover = File(File(context.filesDir, "custom_covers").apply { mkdirs() }, "cover_sunrise.png")
        cover.writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3))
        // Keeps the title and points the song's cover at the file in custom_covers, so a backup
        // has cover_sunrise.png to upload.
        MusicRepository.updateSongDetails(imported.id, imported.title, Uri.fromFile(cover).toString())
        val playlist = MusicRepository.createPlaylist("Road Trip")
        MusicRepository.addSongToPlaylist(playlist.id, MusicRepository.songs.value.single())
        return MusicRepository.songs.value.single()
    }

    private fun signIn(): SettingsDriveViewModel {
        // Completes sign-in for this test's email from a chooser-style result intent; reading
        // result throws if the task did not succeed.
        val account = GoogleSignIn.getSignedInAccountFromIntent(
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
        ).result
        // Without this saved email, aRefusedTokenLeadsToSignOutAndReauthorization shows a backup
        // asking for consent instead of running.
        return SettingsDriveViewModel().apply { saveAccountEmail(context, account.email) }
    }

    /** Starts MainActivity as the system would and composes the content it set. */
    private fun withApp(block: ComposeUiTest.(MainActivity) -> Unit) {
        PrivacyPolicyManager.setPrivacyAccepted(context, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            // Composes the content lambda the activity set into the test's own compose host; the
            // !! fails if the activity set none.
            setContent { activity.content!!() }
            ShadowLooper.idleMainLooper()
            block(activity)
        }
    }

    private fun ComposeUiTest.waitForText(text: String) {
        // Polls for up to 60 s, idling the main looper on each check so posted callbacks run,
        // which Robolectric's paused looper does not do on its own.
        waitUntil(timeoutMillis = 60_000) {
            ShadowLooper.idleMainLooper()
            onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Waits for the operation to end in success or error, other than the [previous] outcome. */
    private fun awaitOutcome(viewModel: SettingsDriveViewModel, previous: SyncStatus? = null): SyncStatus {
        // Polls every 20 ms for up to 60 s. The comparison with previous is by reference, so an
        // outcome left from an earlier call is skipped, while a new object, even an equal one,
        // ends the wait.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = viewModel.syncStatus.value
            if ((status is SyncStatus.Success || status is SyncStatus.Error) && status !== previous) return status
            Thread.sleep(20)
        }
        throw AssertionError("The Drive operation did not end: ${viewModel.syncStatus.value}")
    }

    /**
     * The client is authorized with the token issued for this test's email, so queries see that
     * account's files.
     */
    private fun drive(): Drive = GoogleDriveSyncManager.buildDriveService(GoogleSignInStandIn.accessTokenFor(email))

    /**
     * Maps files by name, so two files with one name collapse into one entry; fields asks for just
     * what the tests read.
     */
    private fun listFiles(q: String): Map<String, DriveFile> =
        drive().files().list().setQ(q).setFields("files(id, name, md5Checksum, modifiedTime, parents)").execute()
            .files.associateBy { it.name }

    private fun backupFolderFiles(): Map<String, DriveFile> {
        // single() fails if there is no backup folder or more than one, so a sync that makes a
        // second folder fails the test too.
        val folder = listFiles("mimeType = 'application/vnd.google-apps.folder' and name = 'Brivonor Backup' and trashed = false")
            .values.single()
        return listFiles("'${folder.id}' in parents and trashed = false")
    }

    private fun download(file: DriveFile): ByteArray =
        ByteArrayOutputStream().also { drive().files().get(file.id).executeMediaAndDownloadTo(it) }.toByteArray()

    @Test
    fun signingInThenSyncingPutsCatalogSettingsAndFilesInTheBackupFolder() {
        val song = buildLibrary()
        withApp { activity ->
            onNodeWithContentDescription("Settings").performClick()
            onNode(hasScrollAction()).performScrollToNode(hasText("Sign In"))
            onNodeWithText("Sign In").performClick()
            // The host answers the account chooser with the account the user picks.
            val chooser = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
            waitForText(email)

            onNode(hasScrollAction()).performScrollToNode(hasText("Sync"))
            onNodeWithText("Sync").performClick()
            onNodeWithText("Got it").performClick()
            onNodeWithText("Enable Backup").performClick()
            // Waits up to 60 s for the success text from the backup that Enable Backup started.
            waitForText("Backup completed successfully!")
        }
        assertTrue(CloudBackupManager.autoSyncEnabledFlow.value)
        val files = backupFolderFiles()
        // The uploaded audio carries the name of the library's own copy, read from the song's
        // mediaUrl path.
        val audioName = File(Uri.parse(song.mediaUrl).path!!).name
        // The set must match exactly, so any extra or missing file in the backup folder fails the
        // test.
        assertEquals(
            setOf("settings_backup.json", "parameters.json", "brivonor_cloud_backup.json", "cover_sunrise.png", audioName),
            files.keys
        )
        assertArrayEquals(audioBytes, download(files.getValue(audioName)))
        val catalog = JSONObject(String(download(files.getValue("brivonor_cloud_backup.json"))))
        assertEquals("Sunrise", catalog.getJSONArray("songs").getJSONObject(0).getString("title"))
        val playlist = catalog.getJSONArray("playlists").getJSONObject(0)
        assertEquals("Road Trip", playlist.getString("title"))
        assertEquals(song.id, playlist.getJSONArray("songIds").getString(0))
        assertTrue(JSONObject(String(download(files.getValue("settings_backup.json")))).has("preferences_dump"))
    }

    @Test
    fun aSecondSyncSkipsFilesWhoseMd5Matches() {
        val song = buildLibrary()
        val viewModel = signIn()
        viewModel.startBackup(context) {}
        // The Drive work runs off the main thread, so the call returns while the backup is under way.
        assertTrue(viewModel.syncStatus.value is SyncStatus.Loading)
        assertEquals(SyncStatus.Success("Backup completed successfully!"), awaitOutcome(viewModel))
        val first = backupFolderFiles()

        viewModel.startBackup(context) {}
        // No previous is needed here, because startBackup sets Loading before it returns, as the
        // first call showed, so the first Success no longer sits in syncStatus.
        assertEquals(SyncStatus.Success("Backup completed successfully!"), awaitOutcome(viewModel))
        val second = backupFolderFiles()

        val audioName = File(Uri.parse(song.mediaUrl).path!!).name
        // The same id and modifiedTime on the audio and the cover mean the second sync left both
        // files untouched.
        for (unchanged in listOf(audioName, "cover_sunrise.png")) {
            assertEquals(first.getValue(unchanged).id, second.getValue(unchanged).id)
            assertEquals(first.getValue(unchanged).modifiedTime, second.getValue(unchanged).modifiedTime)
        }
        // The settings carry their time of writing, so their MD5 differs and they are updated in place.
        assertEquals(first.getValue("settings_backup.json").id, second.getValue("settings_backup.json").id)
        assertNotEquals(first.getValue("settings_backup.json").md5Checksum, second.getValue("settings_backup.json").md5Checksum)
    }

    @Test
    fun wipingThenRestoringBringsTheLibraryBack() {
        val song = buildLibrary()
        val viewModel = signIn()
        viewModel.startBackup(context) {}
        assertEquals(SyncStatus.Success("Backup completed successfully!"), awaitOutcome(viewModel))

        MusicRepository.wipeAllData(context)
        assertTrue(MusicRepository.songs.value.isEmpty())
        // listFiles()!! requires local_music to still exist after the wipe, and the folder must
        // hold no files.
        assertTrue(File(context.filesDir, "local_music").listFiles()!!.isEmpty())

        viewModel.startRestore(context) {}

        assertEquals(SyncStatus.Success("Restore completed successfully!"), awaitOutcome(viewModel))
        val restored = MusicRepository.songs.value.single()
        assertEquals(song.id, restored.id)
        assertEquals("Sunrise", restored.title)
        // resolveLocalFile maps the restored mediaUrl to a file on the device, whose bytes must
        // match the generated audio.
        assertArrayEquals(audioBytes, PersistentStorageManager.resolveLocalFile(context, restored.mediaUrl)!!.readBytes())
        assertEquals("cover_sunrise.png", PersistentStorageManager.resolveLocalFile(context, restored.coverArtUrl)!!.name)
        val playlist = MusicRepository.customPlaylists.value.single()
        assertEquals("Road Trip", playlist.title)
        assertEquals(listOf(song.id), playlist.songs.map { it.id })
    }

    @Test
    fun autoSyncAtStartUploadsTheBackupWhenEnabled() {
        buildLibrary()
        signIn()
        // Saves the account and the auto-sync flag in CloudBackupManager before the app starts, so
        // both are in place when MainActivity is set up.
        CloudBackupManager.saveAccountEmail(context, email)
        CloudBackupManager.setAutoSyncEnabled(context, true)

        withApp {
            waitUntil(timeoutMillis = 60_000) { CloudBackupManager.syncState.value.isCompleted }
        }
        assertEquals("Settings & tracks synchronized successfully!", CloudBackupManager.syncState.value.statusMessage)
        // Looks in the Drive root, not in the backup folder, for the catalog the start-time sync
        // uploaded; the map lookup gives null if it is missing.
        val uploaded = listFiles("name = 'brivonor_cloud_backup.json' and 'root' in parents and trashed = false")["brivonor_cloud_backup.json"]
        assertNotNull(uploaded)
        val catalog = JSONObject(String(download(uploaded!!)))
        assertEquals("Sunrise", catalog.getJSONArray("songs").getJSONObject(0).getString("title"))
    }

    @Test
    fun aRefusedTokenLeadsToSignOutAndReauthorization() {
        buildLibrary()
        // Nobody signed in: the authorization asks for consent, and the backup waits for its token.
        val viewModel = SettingsDriveViewModel()
        var consentRequests = 0
        viewModel.startBackup(context) { consentRequests++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, consentRequests)

        // Still nobody to re-authorize after the refusal: the user has to consent again.
        viewModel.executePendingOperation(context, "ya29.refused")
        // This Error object is kept so the later wait can tell it apart from the next outcome.
        val consentRequired = awaitOutcome(viewModel)
        assertEquals(SyncStatus.Error("Token expired (401). Consent required on retry."), consentRequired)

        // With an account, the refused token signs out and authorizes that account again.
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)).result
        viewModel.saveAccountEmail(context, account.email)
        // This is the same refused token as before, but this time the saved account lets the view
        // model recover.
        viewModel.executePendingOperation(context, "ya29.refused")

        // Passing consentRequired makes awaitOutcome skip that stale Error while the retry runs.
        assertEquals(SyncStatus.Success("Backup completed successfully!"), awaitOutcome(viewModel, consentRequired))
        assertNull(GoogleSignIn.getLastSignedInAccount(context))
        // The token now held is the one issued for the account, not the refused one.
        assertEquals(GoogleSignInStandIn.accessTokenFor(email), viewModel.lastAccessToken)
        assertTrue("brivonor_cloud_backup.json" in backupFolderFiles())
    }

    @Test
    fun theOutcomeNotificationStaysWhenTheSyncServiceStops() {
        // The host creates the service that startSync asks for, and destroys it after stopSync.
        CloudSyncService.startSync(context, "Cloud Backup", "Connecting to Google Drive...")
        // Builds the service from the intent startSync sent, then runs onCreate and one start
        // command with flags 0 and start id 1.
        val service = Robolectric.buildService(CloudSyncService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            .create().startCommand(0, 1)
        CloudSyncService.stopSync(context, "Backup completed successfully!", isSuccessful = true)
        service.destroy()
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must remain, and it carries the outcome text rather than the
        // progress text passed to startSync.
        assertEquals(listOf("Backup completed successfully!"), shown.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    /** A short mono 16-bit PCM WAV whose samples depend on [seed]. */
    /** 31 s of 8 kHz mono audio: songs of 30 s or less count as previews and stay out of the library. */
    private fun wav(seed: Int): ByteArray {
        val samples = 8_000 * 31
        // The 44-byte header plus 248,000 samples of 2 bytes each (8,000 per second for 31 s)
        // makes 496,044 bytes, and WAV fields are little-endian.
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        // Format chunk: 16 bytes long, PCM (1), one channel, 8,000 Hz, 16,000 bytes per second
        // (8,000 × 2), 2 bytes per frame and 16 bits per sample.
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
            .putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        // Each sample is (index × seed) mod 2,000, so from 0 to 1,999; the largest product,
        // 247,999 × 500 = 123,999,500, fits in an Int.
        repeat(samples) { buffer.putShort(((it * seed) % 2_000).toShort()) }
        return buffer.array()
    }
}
