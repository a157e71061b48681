/*
 * Runs Google Drive backup and restore for the settings screen. A start call records the wanted
 * action in pendingAction and asks the Identity authorization client for the drive.file scope. The
 * call then either hands a consent IntentSenderRequest back to the UI or, once it has a token,
 * runs executePendingOperation. After the consent dialog, onConsentResult takes the token and
 * resumes the same recorded action. Progress and outcomes go to syncStatus and are mirrored to
 * CloudBackupManager and CloudSyncService. A first 401 from Drive signs out and authorizes again,
 * with retryAfterUnauthorized marking that second attempt as the retry.
 */
package com.brivonor.music.ui.screens

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.data.manager.CloudSyncService
import com.brivonor.music.data.manager.GoogleDriveSyncManager
import com.brivonor.music.data.manager.restoreAllFromDrive
import com.brivonor.music.data.manager.syncAllToDrive
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.api.client.http.HttpResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Google Drive backup / restore state holder.
 * Uses Google Identity authorization for the Drive file scope and the Drive REST client.
 */
class SettingsDriveViewModel : ViewModel() {

    /**
     * Email used to bind authorization requests to an account; null or blank leaves the request
     * unbound.
     */
    private val _signedInEmail = MutableStateFlow<String?>(null)
    val signedInEmail: StateFlow<String?> = _signedInEmail.asStateFlow()

    /**
     * Status the UI observes; the flows here write Loading, Success, Error or Idle into it.
     */
    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    /**
     * Action kept across the consent round trip, since onConsentResult has no action of its own
     * and resumes whatever authorizeDrive stored here. It returns to NONE only after a finished
     * operation or signOut, so error paths leave it set.
     */
    private val _pendingAction = MutableStateFlow<PendingAction>(PendingAction.NONE)
    val pendingAction = _pendingAction.asStateFlow()

    /**
     * Latest token from either authorization path; only signOut clears it, and this class never
     * reads it back.
     */
    private var _lastAccessToken: String? = null
    val lastAccessToken: String? get() = _lastAccessToken

    /**
     * Set when authorization is repeated after a 401, so the repeated operation runs as a retry.
     */
    private var retryAfterUnauthorized = false

    /**
     * Prefers the email saved by CloudBackupManager and falls back to the last Google Sign-In
     * account; if both are absent the value stays null.
     */
    fun initAccountState(context: Context) {
        _signedInEmail.value = CloudBackupManager.getSavedAccountEmail(context)
            ?: GoogleSignIn.getLastSignedInAccount(context)?.email
    }

    /**
     * Updates the flow and the persisted copy together so initAccountState later restores the same
     * value; null clears both.
     */
    fun saveAccountEmail(context: Context, email: String?) {
        _signedInEmail.value = email
        CloudBackupManager.saveAccountEmail(context, email)
    }

    fun startBackup(context: Context, onConsentRequired: (IntentSenderRequest) -> Unit) {
        authorizeDrive(context, PendingAction.BACKUP, onConsentRequired)
    }

    fun startRestore(context: Context, onConsentRequired: (IntentSenderRequest) -> Unit) {
        authorizeDrive(context, PendingAction.RESTORE, onConsentRequired)
    }

    /**
     * Requests authorization for the Drive file scope; hands a consent request to
     * [onConsentRequired] when the user still has to approve access.
     */
    fun authorizeDrive(
        context: Context, 
        action: PendingAction, 
        onConsentRequired: (IntentSenderRequest) -> Unit
    ) {
        // Stored before the coroutine starts so the consent path can resume this action later.
        _pendingAction.value = action
        // A small nonzero progress moves the UI out of Idle while the authorization request is in
        // flight.
        _syncStatus.value = SyncStatus.Loading(0.05f, "Authorizing Google Drive access...")

        // Read-and-clear: the flag applies only to this authorization, so a later user-started
        // request runs as a first attempt. If consent is needed instead, the flag is dropped,
        // because onConsentResult runs the operation with isRetry false.
        val isRetry = retryAfterUnauthorized
        retryAfterUnauthorized = false

        GoogleDriveSyncManager.logAppSignatureForCloudConsole(context)

        // Authorization awaits a Play Services Task, so it runs in viewModelScope and is cancelled
        // along with the ViewModel.
        viewModelScope.launch {
            try {
                val email = _signedInEmail.value
                val builder = AuthorizationRequest.builder()
                    .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file")))
                // Bind the request to the known account, if any
                if (!email.isNullOrBlank()) {
                    // "com.google" is the Google account type; the email is trimmed so stray
                    // whitespace in a saved value does not name a different account.
                    builder.setAccount(Account(email.trim(), "com.google"))
                }
                val authorizationRequest = builder.build()

                // await suspends until the Task completes, and a failed Task throws here into the
                // catch blocks below.
                val authorizationResult = Identity.getAuthorizationClient(context)
                    .authorize(authorizationRequest)
                    .await()

                // If consent is required, Google Play Services returns a PendingIntent
                if (authorizationResult.hasResolution()) {
                    // On this path no operation runs yet; it resumes in onConsentResult, and the
                    // status stays at the 0.05 Loading value meanwhile.
                    val pendingIntent = authorizationResult.pendingIntent
                    if (pendingIntent != null) {
                        val intentRequest = IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                        onConsentRequired(intentRequest)
                    } else {
                        _syncStatus.value = SyncStatus.Error("Drive consent resolution pending intent is null.")
                    }
                } else {
                    // Direct success with access token
                    val accessToken = authorizationResult.accessToken
                    if (!accessToken.isNullOrEmpty()) {
                        _lastAccessToken = accessToken
                        // isRetry is passed on so that a token granted right after a 401
                        // re-authorization runs as the single retry.
                        executePendingOperation(context, accessToken, isRetry)
                    } else {
                        _syncStatus.value = SyncStatus.Error("Drive authorization returned empty access token.")
                    }
                }
            } catch (e: ApiException) {
                Log.e("DriveSync", "ApiException statusCode=${e.statusCode}", e)
                // Known status codes map to setup hints, so code 12501 gives "Code 12501: OAuth
                // Consent Screen missing…". Any other code falls back to the exception message.
                val mappedMsg = when (e.statusCode) {
                    10, 28444 -> "Code ${e.statusCode}: SHA-1 fingerprint or Package Name mismatch in Google Cloud Console Android OAuth Client."
                    12500, 12501 -> "Code ${e.statusCode}: OAuth Consent Screen missing Test User email or './auth/drive.file' scope."
                    else -> "Google Auth Error [Code ${e.statusCode}]: ${e.localizedMessage}"
                }
                // The raw status code travels with the Error so the UI can tell the causes apart.
                _syncStatus.value = SyncStatus.Error(mappedMsg, e.statusCode)
            } catch (e: Exception) {
                Log.e("DriveSync", "Error during Drive authorization", e)
                // Catches any other failure from building the request or awaiting the Task.
                _syncStatus.value = SyncStatus.Error("Authorization Error: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Handles the ActivityResult when the user accepts / declines the Google Drive consent in the system UI dialog.
     */
    fun onConsentResult(context: Context, intentData: Intent?, resultCode: Int) {
        viewModelScope.launch {
            try {
                // When data is present it is parsed whatever resultCode says, so the outcome
                // depends on the token inside it.
                if (intentData != null) {
                    val authorizationResult = Identity.getAuthorizationClient(context)
                        .getAuthorizationResultFromIntent(intentData)

                    val accessToken = authorizationResult.accessToken
                    if (!accessToken.isNullOrEmpty()) {
                        _lastAccessToken = accessToken
                        // isRetry keeps its default of false, so an operation resumed after
                        // consent may still re-authorize once on a 401.
                        executePendingOperation(context, accessToken)
                    } else {
                        _syncStatus.value = SyncStatus.Error("Google Drive consent failed: Access token is null or empty.")
                    }
                } else {
                    // 0 is Activity.RESULT_CANCELED; with no data this is treated as a cancelled
                    // or blocked consent.
                    if (resultCode == 0) {
                        _syncStatus.value = SyncStatus.Error("Drive consent cancelled or blocked by Google Play Services (resultCode=0, data=null). Verify SHA-1 (see Logcat 'DriveSync'), Package Name, Drive API enabled, and Test User email in Google Cloud Console.")
                    } else {
                        _syncStatus.value = SyncStatus.Error("Google Drive authorization failed with resultCode=$resultCode")
                    }
                }
            } catch (e: ApiException) {
                Log.e("DriveSync", "ApiException statusCode=${e.statusCode}", e)
                val mappedMsg = when (e.statusCode) {
                    10, 28444 -> "Code ${e.statusCode}: SHA-1 fingerprint or Package Name mismatch in Google Cloud Console Android OAuth Client."
                    12500, 12501 -> "Code ${e.statusCode}: OAuth Consent Screen missing Test User email or './auth/drive.file' scope."
                    else -> "Google Auth Error [Code ${e.statusCode}]: ${e.localizedMessage}"
                }
                _syncStatus.value = SyncStatus.Error(mappedMsg, e.statusCode)
            } catch (e: Exception) {
                Log.e("DriveSync", "Error parsing consent result", e)
                _syncStatus.value = SyncStatus.Error("Consent Error: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Executes the actual database backup or restore logic via GoogleDriveSyncManager.
     */
    fun executePendingOperation(context: Context, accessToken: String, isRetry: Boolean = false) {
        // Read once so the whole operation acts on one action, even if pendingAction changes while
        // it runs.
        val currentAction = _pendingAction.value
        // Returns when no start call is outstanding, for example a repeated call after a finished
        // operation has reset the action to NONE.
        if (currentAction == PendingAction.NONE) return

        viewModelScope.launch {
            try {
                // The service is built from the bare token on each run, so an expired token only
                // shows up as an HTTP error during the transfer.
                val driveService = GoogleDriveSyncManager.buildDriveService(accessToken)
                
                if (currentAction == PendingAction.BACKUP) {
                    // The notification starts before any Drive work, and each path below ends with
                    // stopSync: success, HTTP error, other error, or the 401 retry.
                    CloudSyncService.startSync(context, "Cloud Backup", "Connecting to Google Drive...")
                    // Each progress report goes to three places; isSyncing stays true below 1.0,
                    // so 0.5 gives true and 1.0 gives false.
                    GoogleDriveSyncManager.syncAllToDrive(context, driveService) { progress, message ->
                        _syncStatus.value = SyncStatus.Loading(progress, message)
                        CloudBackupManager.updateProgress(progress, message, isSyncing = progress < 1.0f)
                        CloudSyncService.updateProgress(context, progress, message)
                    }
                    val msg = "Backup completed successfully!"
                    _syncStatus.value = SyncStatus.Success(msg)
                    CloudSyncService.stopSync(context, msg, isSuccessful = true)
                } else if (currentAction == PendingAction.RESTORE) {
                    CloudSyncService.startSync(context, "Cloud Restore", "Connecting to Google Drive...")
                    GoogleDriveSyncManager.restoreAllFromDrive(context, driveService) { progress, message ->
                        _syncStatus.value = SyncStatus.Loading(progress, message)
                        CloudBackupManager.updateProgress(progress, message, isSyncing = progress < 1.0f)
                        CloudSyncService.updateProgress(context, progress, message)
                    }
                    val msg = "Restore completed successfully!"
                    _syncStatus.value = SyncStatus.Success(msg)
                    CloudSyncService.stopSync(context, msg, isSuccessful = true)
                }
                // Reset state after completion
                _pendingAction.value = PendingAction.NONE
            } catch (e: HttpResponseException) {
                // A 401 is retried only on the first run. For example, an expired token fails with
                // 401 and isRetry false, so the code signs out, sets the flag and authorizes
                // again. That call runs with isRetry true, and a second 401 falls through to the
                // error branch.
                if (e.statusCode == 401 && !isRetry) {
                    Log.w("DriveSync", "401 Unauthorized token, clearing token and retrying once...")
                    try {
                        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build()
                        // A failed sign-out is only logged, and re-authorization goes ahead
                        // anyway.
                        GoogleSignIn.getClient(context, gso).signOut().await()
                    } catch (ex: Exception) {
                        Log.e("DriveSync", "Error clearing expired token", ex)
                    }
                    // Ends this run's notification, since the retried operation calls startSync
                    // again.
                    CloudSyncService.stopSync(context, "Token expired (401). Re-authorizing...", isSuccessful = false)
                    // Must be set before authorizeDrive, which reads and clears it synchronously
                    // on entry.
                    retryAfterUnauthorized = true
                    // On the retry the consent request is not launched; the callback only reports
                    // an error, so the user has to start again.
                    authorizeDrive(context, currentAction) { 
                        _syncStatus.value = SyncStatus.Error("Token expired (401). Consent required on retry.")
                    }
                } else {
                    Log.e("DriveSync", "Drive API HTTP Error [${e.statusCode}]: ${e.message}", e)
                    val errorMsg = "Drive HTTP Error [Code ${e.statusCode}]: ${e.statusMessage}"
                    _syncStatus.value = SyncStatus.Error(errorMsg)
                    CloudSyncService.stopSync(context, errorMsg, isSuccessful = false)
                }
            } catch (e: Exception) {
                // Any non-HTTP failure ends both the status and the notification as errors.
                Log.e("DriveSync", "Drive Operation Error", e)
                val errorMsg = "Drive Sync Error: ${e.localizedMessage}"
                _syncStatus.value = SyncStatus.Error(errorMsg)
                CloudSyncService.stopSync(context, errorMsg, isSuccessful = false)
            }
        }
    }

    fun signOut(context: Context, onComplete: () -> Unit) {
        viewModelScope.launch {
            try {
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
                // Signs out and then revokes access; a failure in either is only logged.
                GoogleSignIn.getClient(context, gso).signOut().await()
                GoogleSignIn.getClient(context, gso).revokeAccess().await()
            } catch (e: Exception) {
                Log.e("DriveSync", "Error clearing Google SignIn state", e)
            }
            
            // The local reset runs whether or not the Google calls succeeded, so this ViewModel
            // always ends signed out.
            saveAccountEmail(context, null)
            _lastAccessToken = null
            _pendingAction.value = PendingAction.NONE
            _syncStatus.value = SyncStatus.Idle
            // Called inside the coroutine after all state is cleared, so observers already see
            // Idle and a null email.
            onComplete()
        }
    }
}
