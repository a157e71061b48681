/*
 * Handles Google sign-in, Drive authorization and Drive file access for the cloud backup, and
 * reports status through CloudBackupManager.updateProgress. Callers sign in, then call
 * requestDriveAuthorization, which either passes back an IntentSender for consent or delivers an
 * access token. That token feeds buildDriveService and the suspend helpers that upload, find and
 * download the JSON backup, each returning a Result instead of throwing. The service-based backup
 * and restore methods run on a shared IO scope and forward progress from GoogleDriveSyncManager.
 */
package com.brivonor.music.data.manager

import android.accounts.Account
import android.content.Context
import android.content.IntentSender
import android.widget.Toast

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GoogleDriveManager {

    /**
     * Shared scope for fire-and-forget jobs; callers get no Job handle, so they see progress only
     * through updateProgress.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Used as both the upload name and the search key, so changing it hides older backups from
     * checkForBackupFile.
     */
    private const val BACKUP_FILE_NAME = "brivonor_cloud_backup.json"

    /**
     * Returns the configured Google Sign-In client.
     */
    fun getGoogleSignInClient(context: Context): GoogleSignInClient {
        // The drive.file scope limits Drive access to files this app created or opened;
        // requestDriveAuthorization asks for the same scope.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
            .build()
        return GoogleSignIn.getClient(context, gso)
    }

    /**
     * Returns the last signed-in account, if any.
     */
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        return GoogleSignIn.getLastSignedInAccount(context)
    }

    /**
     * Signs out of the Google account.
     */
    fun signOut(context: Context, onComplete: () -> Unit) {
        // The complete listener runs whether sign-out succeeded or failed, so the toast and
        // onComplete fire in both cases.
        getGoogleSignInClient(context).signOut().addOnCompleteListener {
            Toast.makeText(context, "Signed out of Google Account", Toast.LENGTH_SHORT).show()
            onComplete()
        }
    }

    /**
     * Builds a Drive API client for the given access token.
     */
    fun buildDriveService(accessToken: String): Drive {
        // A new Drive client is built on every call, through the same helper that the sync manager
        // uses.
        return GoogleDriveSyncManager.buildDriveService(accessToken)
    }

    /**
     * Helper utility method to request Drive authorization from activities using modern Identity APIs.
     * It handles consent resolution if necessary.
     */
    fun requestDriveAuthorization(
        context: Context,
        accountEmail: String?,
        onConsentRequired: (IntentSender) -> Unit,
        onAccessToken: (String) -> Unit
    ) {
        val authorizationRequestBuilder = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file")))

        // The request is tied to a specific account only when the email is non-blank.
        if (!accountEmail.isNullOrBlank()) {
            authorizationRequestBuilder.setAccount(Account(accountEmail, "com.google"))
        }

        val request = authorizationRequestBuilder.build()

        Identity.getAuthorizationClient(context)
            .authorize(request)
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    val pendingIntent = result.pendingIntent
                    if (pendingIntent != null) {
                        onConsentRequired(pendingIntent.intentSender)
                    }
                } else {
                    val token = result.accessToken
                    // A missing token is reported as a status message with zero progress, and
                    // onAccessToken is not called.
                    if (!token.isNullOrBlank()) {
                        onAccessToken(token)
                    } else {
                        CloudBackupManager.updateProgress(0f, "Authorization token is null", false)
                    }
                }
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                // Failures are logged and shown as status text; neither callback runs.
                CloudBackupManager.updateProgress(0f, "Authorization Error: ${e.localizedMessage}", false)
            }
    }

    /**
     * Uploads the backup JSON as brivonor_cloud_backup.json into the Drive root, replacing the copy
     * already there, and returns its file id.
     */
    suspend fun uploadBackupToDrive(accessToken: String, json: String): Result<String> = withContext(Dispatchers.IO) {
        // runCatching turns any Drive or network exception into Result.failure; the id returned
        // for the file under "root" becomes the success value.
        runCatching {
            GoogleDriveSyncManager.upsertFile(
                buildDriveService(accessToken),
                "root",
                BACKUP_FILE_NAME,
                "application/json",
                ByteArrayContent("application/json", json.toByteArray(Charsets.UTF_8))
            )
        }
    }

    /**
     * The id of the newest brivonor_cloud_backup.json anywhere in the drive, or null when there is none.
     */
    suspend fun checkForBackupFile(accessToken: String): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            // Matches the exact name among non-trashed files, newest modifiedTime first, and keeps
            // the first id; an empty or null list gives success with null.
            buildDriveService(accessToken).files().list()
                .setQ("name = '$BACKUP_FILE_NAME' and trashed = false")
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id, name, modifiedTime)")
                .execute()
                .files?.firstOrNull()?.id
        }
    }

    /**
     * The text of the backup file [fileId].
     */
    suspend fun downloadBackupFile(accessToken: String, fileId: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The whole file is buffered in memory before decoding.
            val out = ByteArrayOutputStream()
            GoogleDriveSyncManager.downloadDriveFileToStream(buildDriveService(accessToken), fileId, out)
            // Decodes as UTF-8, matching the encoding that uploadBackupToDrive writes.
            out.toString("UTF-8")
        }
    }

    /**
     * Executes backup operation with a Drive service and updates global state progress.
     */
    fun backupToDriveWithService(
        context: Context,
        driveService: Drive
    ) {
        scope.launch {
            try {
                // Passes true as the third argument only while progress is below 1, so 0.4 gives
                // true and 1.0 gives false.
                GoogleDriveSyncManager.syncAllToDrive(context, driveService) { progress, message ->
                    CloudBackupManager.updateProgress(
                        progress,
                        message,
                        progress < 1f
                    )
                }
                // After success the final status stays visible for three seconds, then resets to
                // zero progress and an empty message.
                delay(3000)
                CloudBackupManager.updateProgress(0f, "", false)
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the error text stays, because the reset above is skipped.
                CloudBackupManager.updateProgress(0f, "Drive Upload Error: ${e.localizedMessage}", false)
            }
        }
    }

    /**
     * Executes restoration operation with a Drive service and updates global state progress.
     */
    fun restoreFromDriveWithService(
        context: Context,
        driveService: Drive
    ) {
        // Uses the same pattern as backupToDriveWithService, with restoreAllFromDrive as the work.
        scope.launch {
            try {
                GoogleDriveSyncManager.restoreAllFromDrive(context, driveService) { progress, message ->
                    CloudBackupManager.updateProgress(
                        progress,
                        message,
                        progress < 1f
                    )
                }
                // Clears the restore status only after restoreAllFromDrive returns normally.
                delay(3000)
                CloudBackupManager.updateProgress(0f, "", false)
            } catch (e: Exception) {
                e.printStackTrace()
                CloudBackupManager.updateProgress(0f, "Drive Restore Error: ${e.localizedMessage}", false)
            }
        }
    }
}
