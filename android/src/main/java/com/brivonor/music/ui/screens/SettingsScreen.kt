/*
 * Builds the settings page: it shows the saved playback, sync and suggestion settings, lets the
 * user sign in to Google Drive for backup, and guards the risky actions behind confirmation
 * dialogs. Settings are read as Compose State from flows on CloudBackupManager, and account and
 * sync state come from SettingsDriveViewModel. Each dialog or sheet is shown while its boolean
 * flag is true. Several flags are handed as MutableState objects to settingsListContent, so list
 * rows can open a dialog by setting the flag and this function then draws it. On entry, a one-time
 * effect loads the saved settings first and the account state second.
 */
package com.brivonor.music.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivonor.music.R
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.ui.components.ReadOnlyPrivacyPolicyBottomSheet
import com.brivonor.music.ui.components.shimmerEffect
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyDarkGray
import com.brivonor.music.ui.theme.SpotifyWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen entry point. onBackClick is the only way out that is wired here. driveViewModel defaults
 * to the instance from viewModel(), which belongs to the nearest ViewModelStoreOwner, so it
 * survives recomposition and configuration changes of that owner.
 */
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    driveViewModel: SettingsDriveViewModel = viewModel()
) {
    // This Context is captured by the dialog callbacks, the launcher result handlers and the IO
    // coroutines below.
    val context = LocalContext.current
    // These are kept as State objects, not read values, and are passed unread to
    // settingsListContent. Each list row then reads .value itself, so a change recomposes the rows
    // that read it.
    val isCrossfadeOn = CloudBackupManager.crossfadeEnabledFlow.collectAsState()
    val isAutoSyncEnabled = CloudBackupManager.autoSyncEnabledFlow.collectAsState()
    val isOnlineSuggestionsEnabled = CloudBackupManager.onlineSuggestionsEnabledFlow.collectAsState()
    val isEnhancePlaylistsEnabled = CloudBackupManager.enhancePlaylistsEnabledFlow.collectAsState()
    val suggestionsRefreshHours = CloudBackupManager.suggestionsRefreshHoursFlow.collectAsState()

    // Each dialog flag is held twice: as the MutableState object and as a delegated var. Writes
    // through either one change the same state, which lets settingsListContent open a dialog that
    // this function draws.
    val disableSuggestionsDialogState = remember { mutableStateOf(false) }
    var showDisableSuggestionsDialog by disableSuggestionsDialogState
    val eraseSuggestionsDialogState = remember { mutableStateOf(false) }
    var showEraseSuggestionsDialog by eraseSuggestionsDialogState
    val wipeDataDialogState = remember { mutableStateOf(false) }
    var showWipeDataDialog    by wipeDataDialogState
    val backupWarningDialogState = remember { mutableStateOf(false) }
    var showBackupWarningDialog by backupWarningDialogState
    // Only this flag has no exposed state object. The list cannot open this dialog directly; it
    // opens only from the backup warning dialog's "Got it" button.
    var showBackupConfirmDialog by remember { mutableStateOf(false) }
    val readOnlyPrivacyPolicySheetState = remember { mutableStateOf(false) }
    var showReadOnlyPrivacyPolicySheet by readOnlyPrivacyPolicySheetState

    // ── Disable online suggestions dialog ─────────────────────────────────
    if (showDisableSuggestionsDialog) {
        // Only onDismiss clears the flag here. The confirm callback passes the context to
        // disableOnlineSuggestions and nothing else.
        DisableOnlineSuggestionsDialog(
            onDismiss = { showDisableSuggestionsDialog = false },
            onConfirmDisable = { disableOnlineSuggestions(context) }
        )
    }

    // ── Erase suggestions confirmation dialog ─────────────────────────────────
    if (showEraseSuggestionsDialog) {
        // Same pattern as the disable dialog: the erase work gets only the context, and this
        // screen resets the flag only through onDismiss.
        EraseSuggestionsDialog(
            onDismiss = { showEraseSuggestionsDialog = false },
            onConfirmErase = { eraseArtistSuggestions(context) }
        )
    }

    // ── Drive VM state ────────────────────────────────────────────────────
    val isSignedIn  = driveViewModel.signedInEmail.collectAsState()
    // syncStatus and signedInEmail are collected here, and their State objects are passed straight
    // through to the list.
    val syncStatus  = driveViewModel.syncStatus.collectAsState()

    // Load the saved settings and the signed-in account on entry
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition, not on
        // recomposition. Until this sync finishes, the collected flows show whatever values they
        // already held.
        CloudBackupManager.syncSettingsFlowsFromPrefs(context)
        // This runs only after the prefs sync returns, because both calls are sequential in the
        // same coroutine.
        driveViewModel.initAccountState(context)
    }

    // IntentSender launcher
    val intentSenderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { result -> handleConsentResult(driveViewModel, context, result) }

    // ── Account chooser launcher ──────────────────────────────────────────
    val accountChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result -> handleAccountChooserResult(driveViewModel, context, result) }

    // ── GoogleSignIn launcher ─────────────────────────────────────────────
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result -> handleSignInResult(driveViewModel, context, accountChooserLauncher, result) }

    // ── Wipe Data confirmation dialog with 2-second button delay ─────────
    if (showWipeDataDialog) {
        // The countdown is remembered inside the if block, so it leaves composition when the
        // dialog closes and restarts at 2 on every reopen. For example, it reads 2 on open, 1
        // after one second, and 0 after two seconds; at 0 the loop ends and the confirm button
        // becomes enabled.
        var scanInfoWindowRemaining by remember { mutableIntStateOf(2) }
        // This effect is bound to the dialog's presence. If the dialog is dismissed mid-countdown,
        // the effect is cancelled together with its delay.
        LaunchedEffect(Unit) {
            while (scanInfoWindowRemaining > 0) {
                delay(1000L)
                scanInfoWindowRemaining--
            }
        }

        // While pressed, the confirm button shrinks to 0.95 scale on a low-stiffness, low-bouncy
        // spring and fades its white fill to 90% alpha. The dismiss button shares the scale
        // animation and wraps its label in a shimmer.
        AlertDialog(
            onDismissRequest = { showWipeDataDialog = false },
            confirmButton = {
                val btnInteractionSrc = remember { MutableInteractionSource() }
                val btnPressed by btnInteractionSrc.collectIsPressedAsState()
                val btnBg by animateColorAsState(if (btnPressed) SpotifyWhite.copy(alpha = 0.9f) else SpotifyWhite)
                val btnScale by animateFloatAsState(if (btnPressed) 0.95f else 1f, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessLow))
                Button(
                    onClick = {
                        showWipeDataDialog = false
                        CoroutineScope(Dispatchers.IO).launch {
                            // The flag is cleared before this launch, so the dialog closes at
                            // once. The work runs in a standalone CoroutineScope on Dispatchers.IO
                            // that is not tied to composition, so leaving the screen does not
                            // cancel it. Auto-sync is switched off only after wipeAllData returns.
                            MusicRepository.wipeAllData(context)
                            CloudBackupManager.setAutoSyncEnabled(context, false)
                        }
                    },
                    enabled = scanInfoWindowRemaining == 0,
                    interactionSource = btnInteractionSrc,
                    colors = ButtonDefaults.buttonColors(containerColor = btnBg, contentColor = SpotifyBlack),
                    modifier = Modifier.graphicsLayer { scaleX = btnScale; scaleY = btnScale },
                    shape = RoundedCornerShape(100.dp)
                ) {
                    // The label shows the seconds left, such as "Wipe Data (2s)" and then "Wipe
                    // Data (1s)", and drops the suffix at 0, when the button is enabled.
                    Text(if (scanInfoWindowRemaining > 0) "Wipe Data (${scanInfoWindowRemaining}s)" else "Wipe Data")
                }
            },
            dismissButton = {
                val modalBtnInteractionSrc = remember { MutableInteractionSource() }
                val isModalBtnPressed by modalBtnInteractionSrc.collectIsPressedAsState()
                val modalBtnScale by animateFloatAsState(
                    targetValue = if (isModalBtnPressed) 0.95f else 1f,
                    animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow)
                )
                TextButton(
                    onClick = { showWipeDataDialog = false },
                    interactionSource = modalBtnInteractionSrc,
                    modifier = Modifier.graphicsLayer { scaleX = modalBtnScale; scaleY = modalBtnScale }
                ) {
                    // The shimmer box is given fixed width, height and corner values. The Text is
                    // drawn as its content.
                    androidx.compose.foundation.layout.Box(modifier = Modifier.shimmerEffect(width = 65, height = 21, cornerRadius = 4.dp)) {
                        Text("Cancel", color = SpotifyWhite, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            title = { androidx.compose.foundation.layout.Box(modifier = Modifier.shimmerEffect(width = 80, height = 24, cornerRadius = 4.dp)) { Text("Wiping all data", color = SpotifyWhite, style = MaterialTheme.typography.headlineMedium) } },
            text  = { androidx.compose.foundation.layout.Box(modifier = Modifier.shimmerEffect(width = 220, height = 66, cornerRadius = 4.dp)) { Text("This action won't delete the backup you own on your Google Drive", color = SpotifyWhite, style = MaterialTheme.typography.bodyLarge) } },
            containerColor = SpotifyDarkGray
        )
    }

    // ── Backup warning dialog ─────────────────────────────────────────────
    if (showBackupWarningDialog) {
        // This is the first step of enabling backup. "Got it" clears this flag and sets the
        // confirm flag in the same click, so the two dialogs never show together.
        AlertDialog(
            onDismissRequest = { showBackupWarningDialog = false },
            confirmButton = {
                val btnInteractionSrc = remember { MutableInteractionSource() }
                val isPressed by btnInteractionSrc.collectIsPressedAsState()
                val scale by animateFloatAsState(if (isPressed) 0.95f else 1f, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessLow))
                Button(
                    onClick = { showBackupWarningDialog = false; showBackupConfirmDialog = true },
                    interactionSource = btnInteractionSrc,
                    colors = ButtonDefaults.buttonColors(containerColor = SpotifyWhite, contentColor = SpotifyBlack),
                    modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale },
                    shape = RoundedCornerShape(100.dp)
                ) { Text("Got it") }
            },
            dismissButton = {
                TextButton(onClick = { showBackupWarningDialog = false }) {
                    // Unlike the other dialogs' cancel buttons, this one has no press animation or
                    // shimmer wrapper. It only clears the flag.
                    Text("Cancel", color = SpotifyWhite, style = MaterialTheme.typography.bodyMedium)
                }
            },
            title = { Text("Your Library Safety!", color = SpotifyWhite, style = MaterialTheme.typography.headlineMedium) },
            text  = { Text("Enabling Your Library will back up your liked songs and playlists to your Google Drive if you are signed in.\n\nWithout it, your Liked Songs and playlists are permanently lost if you delete this app, or Brivonor Music's data, from your device.\n\nIt is recommended to enable this feature.", color = SpotifyWhite, style = MaterialTheme.typography.bodyLarge) },
            containerColor = SpotifyDarkGray
        )
    }

    // ── Enable backup confirmation dialog ─────────────────────────────────
    if (showBackupConfirmDialog) {
        // Confirming closes the dialog, then calls enableBackupWithSignIn on Dispatchers.IO in a
        // scope not tied to composition. It passes intentSenderLauncher, whose result is routed to
        // handleConsentResult with the same driveViewModel and context.
        AlertDialog(
            onDismissRequest = { showBackupConfirmDialog = false },
            confirmButton = {
                val btnInteractionSrc = remember { MutableInteractionSource() }
                val isPressed by btnInteractionSrc.collectIsPressedAsState()
                val enableBackupBtnBg by animateColorAsState(if (isPressed) SpotifyWhite.copy(alpha = 0.9f) else SpotifyWhite)
                val scale by animateFloatAsState(if (isPressed) 0.95f else 1f, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessLow))
                Button(
                    onClick = {
                        showBackupConfirmDialog = false
                        CoroutineScope(Dispatchers.IO).launch { CloudBackupManager.enableBackupWithSignIn(driveViewModel, context, intentSenderLauncher) }
                    },
                    interactionSource = btnInteractionSrc,
                    colors = ButtonDefaults.buttonColors(containerColor = enableBackupBtnBg, contentColor = SpotifyBlack),
                    modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale },
                    shape = RoundedCornerShape(100.dp)
                ) { Text("Enable Backup") }
            },
            dismissButton = {
                val modalBtnInteractionSrc = remember { MutableInteractionSource() }
                val isModalBtnPressed by modalBtnInteractionSrc.collectIsPressedAsState()
                val modalBtnScale by animateFloatAsState(
                    targetValue = if (isModalBtnPressed) 0.95f else 1f,
                    animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow)
                )
                TextButton(
                    onClick = { showBackupConfirmDialog = false },
                    interactionSource = modalBtnInteractionSrc,
                    modifier = Modifier.graphicsLayer { scaleX = modalBtnScale; scaleY = modalBtnScale }
                ) {
                    // This is the same shimmer-wrapped cancel label used in the wipe dialog, with
                    // the same size values.
                    androidx.compose.foundation.layout.Box(modifier = Modifier.shimmerEffect(width = 65, height = 21, cornerRadius = 4.dp)) {
                        Text("Cancel", color = SpotifyWhite, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            title = { Text("This is what will happen...", color = SpotifyWhite, style = MaterialTheme.typography.headlineMedium) },
            text  = { androidx.compose.foundation.layout.Box(modifier = Modifier.shimmerEffect(width = 240, height = 110, cornerRadius = 4.dp)) { Text("Your liked songs, your local playlists, their cover art and songs, and your settings will be backed up to your Google Drive upon you enabling this.", color = SpotifyWhite, style = MaterialTheme.typography.bodyLarge) } },
            containerColor = SpotifyDarkGray
        )
    }

    // ── Privacy Policy Bottom Sheet ───────────────────────────────────────
    if (showReadOnlyPrivacyPolicySheet) {
        // The sheet is shown while its flag is true, and dismissing it clears the flag. The list
        // opens it through readOnlyPrivacyPolicySheetState.
        ReadOnlyPrivacyPolicyBottomSheet(onDismiss = { showReadOnlyPrivacyPolicySheet = false })
    }

    // ── Root layout ───────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SpotifyBlack)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Header ────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button calls onBackClick directly. No dialog flags are reset here; they are
            // remembered state and are dropped only when this screen leaves composition.
            IconButton(onClick = onBackClick) {
                Icon(
                    painter = painterResource(id = R.drawable.arrow_back),
                    contentDescription = "Back",
                    tint = SpotifyWhite,
                    modifier = Modifier.size(34.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Settings",
                color = SpotifyWhite,
                style = MaterialTheme.typography.headlineLarge
            )
        }

        // ── Scrollable list content ────────────────────────────────────────
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The list opens the dialogs above through the passed callbacks
            settingsListContent(
                context,
                isCrossfadeOn,
                isSignedIn,
                syncStatus,
                googleSignInLauncher,
                driveViewModel,
                isAutoSyncEnabled,
                backupWarningDialogState,
                intentSenderLauncher,
                isOnlineSuggestionsEnabled,
                disableSuggestionsDialogState,
                isEnhancePlaylistsEnabled,
                suggestionsRefreshHours,
                eraseSuggestionsDialogState,
                wipeDataDialogState,
                readOnlyPrivacyPolicySheetState
            )
        }
    }
}
