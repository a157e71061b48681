/*
 * Connects a Drive settings screen to backup and restore by exposing the signed-in email, a
 * SyncStatus and a pending action as StateFlows. A collector started at construction turns
 * CloudBackupManager's shared sync state into SyncStatus. Sign-in, token lookup and sign-out go
 * through companion hooks set from outside the class. When no token is available, backup and
 * restore run sign-in first and call themselves again on success. The transfer runs on the IO
 * dispatcher through GoogleDriveSyncEngine and reports progress into CloudBackupManager, which the
 * collector then picks up, and auth failures found in error text trigger signOut.
 */
package com.brivonor.music.shared.ui.screens

import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.data.manager.GoogleDriveSyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsDriveViewModel() {
    /**
     * These hooks live in the companion, so one value is shared by every instance; a null hook is
     * simply skipped or, for sign-in, replaced by the placeholder path in openSignIn.
     */
    companion object {
        // Injectable hook that opens the platform sign-in flow
        var openSignInHandler: ((onSuccess: (String) -> Unit, onError: (String) -> Unit) -> Unit)? = null

        // Injectable hook that supplies an OAuth2 access token
        var getAccessTokenHandler: (() -> String?)? = null

        // Injectable hook that clears stored sign-in credentials
        var signOutHandler: (() -> Unit)? = null
    }

    /**
     * Hosts the syncState collector and the backup and restore jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    
    // Email of the signed-in account
    private val _signedInEmail = MutableStateFlow<String?>(null)
    val signedInEmail: StateFlow<String?> = _signedInEmail.asStateFlow()

    // UI State representing operation progress/completion
    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    // Pending action state
    private val _pendingAction = MutableStateFlow(PendingAction.NONE)
    val pendingAction: StateFlow<PendingAction> = _pendingAction.asStateFlow()
    
    /**
     * Used as the token when getAccessTokenHandler is absent or returns null; signOut clears it.
     */
    var lastAccessToken: String? = null
        private set

    init {
        // Collect live global sync state / statuses from CloudBackupManager
        scope.launch {
            // isSyncing takes precedence over isCompleted, and a state with neither flag and a
            // blank message leaves the status unchanged; for example "Backup Error: timeout"
            // matches "error" and becomes Error, while a neutral message resets to Idle.
            CloudBackupManager.syncState.collect { state ->
                if (state.isSyncing) {
                    _syncStatus.value = SyncStatus.Loading(state.progress, state.statusMessage)
                } else if (state.isCompleted) {
                    _syncStatus.value = SyncStatus.Success(state.statusMessage)
                } else if (state.statusMessage.isNotBlank()) {
                    val msg = state.statusMessage
                    // Each keyword match ignores case, so "Unauthorized" and "FAILED" both count.
                    if (msg.contains("failed", true) || msg.contains("error", true) || msg.contains("not found", true) || msg.contains("401", true) || msg.contains("unauthorized", true)) {
                        _syncStatus.value = SyncStatus.Error(msg)
                    } else {
                        _syncStatus.value = SyncStatus.Idle
                    }
                }
            }
        }
    }

    /**
     * Loads the saved account email into state
     */
    fun initAccountState(context: Any? = null) {
        // The untyped context is passed through unchanged to CloudBackupManager.
        val savedEmail = CloudBackupManager.getSavedAccountEmail(context)
        _signedInEmail.value = savedEmail
    }

    /**
     * Saves the account email and updates state
     */
    fun saveAccountEmail(context: Any? = null, email: String?) {
        // In-memory state is updated before the email is persisted, so observers see the change
        // even if saving is slow.
        _signedInEmail.value = email
        CloudBackupManager.saveAccountEmail(context, email)
    }

    fun openSignIn(
        context: Any? = null,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Progress starts at 0.05 before the hook runs; if the hook never calls back, the status
        // stays Loading.
        _syncStatus.value = SyncStatus.Loading(0.05f, "Opening browser for Google Drive sign-in...")
        
        val customHandler = openSignInHandler
        if (customHandler != null) {
            customHandler(
                { emailMsg ->
                    initAccountState(context)
                    _syncStatus.value = SyncStatus.Success(emailMsg)
                    onSuccess(emailMsg)
                },
                { errorMsg ->
                    _syncStatus.value = SyncStatus.Error(errorMsg)
                    onError(errorMsg)
                }
            )
        } else {
            // No sign-in handler installed: store a placeholder account
            saveAccountEmail(context, "user@mail.example")
            // Neither onSuccess nor onError is invoked on this path.
            _syncStatus.value = SyncStatus.Success("Signed in successfully!")
        }
    }

    fun startBackup(
        context: Any? = null,
        onConsentRequired: (Any) -> Unit = {}
    ) {
        // The hook's result wins over lastAccessToken; a blank string is treated the same as null.
        var token = getAccessTokenHandler?.invoke() ?: lastAccessToken
        if (token.isNullOrBlank()) {
            // On success startBackup runs again and reads the token afresh, so if it is still
            // blank, sign-in opens again.
            openSignIn(
                context = context,
                onSuccess = { _ ->
                    startBackup(context, onConsentRequired)
                },
                onError = { err ->
                    _syncStatus.value = SyncStatus.Error("Sign in required for Drive backup: $err")
                }
            )
            return
        }

        // Errors never propagate out of this coroutine; they are turned into progress messages for
        // the collector.
        scope.launch(Dispatchers.IO) {
            try {
                CloudBackupManager.updateProgress(0.05f, "Initializing Drive backup...")
                val driveService = GoogleDriveSyncEngine.buildDriveService(token)
                // The third argument marks syncing while progress is below 1.0, so a callback at
                // 1.0 ends the Loading state.
                GoogleDriveSyncEngine.syncAllToDrive(context, driveService) { progress, message ->
                    CloudBackupManager.updateProgress(progress, message, progress < 1.0f)
                }
            } catch (e: Exception) {
                val errStr = e.localizedMessage ?: "Unknown error"
                // Only "401" is matched case-sensitively, since it has no letters.
                if (errStr.contains("401") || errStr.contains("unauthorized", true) || errStr.contains("invalid_grant", true)) {
                    // Clear the expired or invalid session
                    signOut(context)
                    // signOut sets Idle first, and then this message, which contains "401", makes
                    // the collector switch to Error.
                    CloudBackupManager.updateProgress(0f, "Google Session Expired (401). Please click 'Sign In' to reconnect your account.", false)
                } else {
                    // The "Error" prefix guarantees the collector maps this message to
                    // SyncStatus.Error.
                    CloudBackupManager.updateProgress(0f, "Backup Error: $errStr", false)
                }
            }
        }
    }

    fun startRestore(
        context: Any? = null,
        onConsentRequired: (Any) -> Unit = {}
    ) {
        // Mirrors startBackup: hook token first, then lastAccessToken, with sign-in and a retry
        // when blank.
        var token = getAccessTokenHandler?.invoke() ?: lastAccessToken
        if (token.isNullOrBlank()) {
            openSignIn(
                context = context,
                onSuccess = { _ ->
                    startRestore(context, onConsentRequired)
                },
                onError = { err ->
                    _syncStatus.value = SyncStatus.Error("Sign in required for Drive restore: $err")
                }
            )
            return
        }

        scope.launch(Dispatchers.IO) {
            try {
                CloudBackupManager.updateProgress(0.05f, "Initializing Drive restore...")
                // The token cannot be blank here because blank tokens returned earlier.
                val driveService = GoogleDriveSyncEngine.buildDriveService(token)
                GoogleDriveSyncEngine.restoreAllFromDrive(context, driveService) { progress, message ->
                    CloudBackupManager.updateProgress(progress, message, progress < 1.0f)
                }
            } catch (e: Exception) {
                val errStr = e.localizedMessage ?: "Unknown error"
                if (errStr.contains("401") || errStr.contains("unauthorized", true) || errStr.contains("invalid_grant", true)) {
                    // Clear the expired or invalid session
                    signOut(context)
                    // As in startBackup, this message overrides the Idle that signOut set.
                    CloudBackupManager.updateProgress(0f, "Google Session Expired (401). Please click 'Sign In' to reconnect your account.", false)
                } else {
                    CloudBackupManager.updateProgress(0f, "Restore Error: $errStr", false)
                }
            }
        }
    }

    /**
     * It clears the hook credentials, the persisted email, the cached token, the pending action
     * and the status, in that order, then calls onComplete. It can be reached from an IO coroutine
     * on auth failure.
     */
    fun signOut(
        context: Any? = null,
        onComplete: () -> Unit = {}
    ) {
        signOutHandler?.invoke()
        saveAccountEmail(context, null)
        lastAccessToken = null
        _pendingAction.value = PendingAction.NONE
        _syncStatus.value = SyncStatus.Idle
        onComplete()
    }
}
