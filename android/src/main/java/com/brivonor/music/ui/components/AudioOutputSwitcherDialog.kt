/*
 * Lists the device's audio outputs as selectable items, hands the chosen one to
 * PlaybackManager.setPreferredAudioDevice, and shows them in a modal bottom sheet.
 * getConnectedAudioDevices turns each AudioDeviceInfo into an item with a display name, an icon,
 * an id made of type and name, and a selection flag. The sheet keeps two pieces of state, the
 * selected id and the current list. It rebuilds the list from the system whenever outputs are
 * added or removed, and whenever the user taps a row. A tap stores the id, rebuilds the list so
 * the flags follow that id, and then routes audio to the tapped item.
 */
package com.brivonor.music.ui.components

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Parses real hardware audio devices from the OS system.
 */
fun getConnectedAudioDevices(
    context: Context,
    selectedDeviceId: String?
): List<AudioDeviceItem> {
    // With no AudioManager the function returns an empty list straight away, so the Phone Speaker
    // placeholder further down is not added in this case.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        ?: return emptyList()

    val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val outputs = mutableListOf<AudioDeviceItem>()

    // Devices are visited in the order getDevices returns them. Because entries are later
    // deduplicated by name, the first device with a given display name is the one kept.
    devices.forEach { info ->
        // Filter out the earpiece and telephony outputs
        if (info.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || info.type == AudioDeviceInfo.TYPE_TELEPHONY) return@forEach

        val displayName = when (info.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Phone Speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET -> {
                // Product names of six or more characters made only of uppercase letters, digits,
                // underscores or hyphens are replaced by a generic label. For example, "ABC123"
                // becomes "Wired Headphones", while "Pods" (too short) and "My Buds" (space and
                // lowercase) are kept.
                val name = info.productName.toString()
                if (name.isNotBlank() && !name.matches("^[A-Z0-9_-]{6,}$".toRegex())) {
                    name
                } else {
                    "Wired Headphones"
                }
            }
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> {
                val name = info.productName.toString()
                if (name.isNotBlank() && !name.matches("^[A-Z0-9_-]{6,}$".toRegex())) {
                    name
                } else {
                    "Bluetooth Headphones"
                }
            }
            AudioDeviceInfo.TYPE_HEARING_AID -> "Hearing Aid"
            else -> "Audio Output"
        }

        val icon = when (info.type) {
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET -> Icons.Filled.Headphones
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> Icons.Filled.Bluetooth
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> Icons.Filled.Speaker
            else -> Icons.Filled.Devices
        }

        // The id joins the numeric type constant and the display name, for example the A2DP type
        // number followed by "_Pods". Two devices of the same type with the same name therefore
        // share an id, and an id stays stable across rebuilds as long as the name does.
        val id = "${info.type}_$displayName"

        // With an explicit id, only the entry whose id matches exactly is selected, and an id that
        // matches nothing leaves every entry unselected. With no id, every non-speaker output is
        // marked selected, so a wired headset and a Bluetooth device present together are both
        // flagged.
        val isSelected = if (selectedDeviceId != null) {
            selectedDeviceId == id
        } else {
            info.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }

        val item = AudioDeviceItem(
            id = id,
            name = displayName,
            type = info.type,
            isSelected = isSelected,
            iconVector = icon,
            audioDeviceInfo = info
        )

        // Only the name is compared, not the type. For example, a Bluetooth A2DP entry and an SCO
        // entry that both resolve to "Bluetooth Headphones" collapse into the first one seen.
        if (outputs.none { it.name == displayName }) {
            outputs.add(item)
        }
    }

    // When filtering leaves nothing, a placeholder speaker entry with no AudioDeviceInfo is
    // returned as the selected item. routeAudioOutput still handles it, because its speaker branch
    // looks the speaker up again instead of reading the item's info.
    if (outputs.isEmpty()) {
        outputs.add(
            AudioDeviceItem(
                id = "speaker_0",
                name = "Phone Speaker",
                type = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                isSelected = true,
                iconVector = Icons.Filled.Speaker,
                audioDeviceInfo = null
            )
        )
    } else if (selectedDeviceId == null && outputs.none { it.isSelected }) {
        // Enforce one selected
        var selectedIndex = outputs.indexOfFirst { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        // This branch only runs when no id was passed and nothing was flagged, which means only
        // speaker-type entries remain. The first speaker is chosen, or index 0 if none is found.
        if (selectedIndex == -1) selectedIndex = 0
        outputs[selectedIndex] = outputs[selectedIndex].copy(isSelected = true)
    }

    return outputs
}

/**
 * Routes playback to the selected output device through PlaybackManager.
 */
fun routeAudioOutput(context: Context, device: AudioDeviceItem) {
    // Without an AudioManager nothing is routed and PlaybackManager is not called.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

    try {
        // For the speaker type, the real speaker is fetched from the current device list rather
        // than taken from the item, so the placeholder entry (whose info is null) still routes to
        // it. If no speaker is present, null is passed on.
        if (device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val speakerDevice = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            PlaybackManager.setPreferredAudioDevice(speakerDevice)
        } else if (device.audioDeviceInfo != null) {
            PlaybackManager.setPreferredAudioDevice(device.audioDeviceInfo)
        } else {
            // Items with no AudioDeviceInfo that are not speakers clear the preference by passing
            // null.
            PlaybackManager.setPreferredAudioDevice(null)
        }
    } catch (e: Exception) {
        // Failures are only logged. The sheet has already updated its selection before this call,
        // so the UI can show a device as active even when routing threw.
        Log.e("AudioRouting", "Routing audio failed", e)
    }
}

/**
 * Audio output switcher bottom sheet whose device list is refreshed live through an
 * AudioDeviceCallback and fades between states when it changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioOutputSwitcherBottomSheet(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Starts as null, so before any tap the list uses the no-id rule from
    // getConnectedAudioDevices.
    var selectedDeviceId by remember { mutableStateOf<String?>(null) }
    
    // Initialize live physical hardware routing list
    var deviceList by remember {
        // remember evaluates this only at first composition. Later changes come only from the
        // device callback and from row taps, both of which assign a new list.
        mutableStateOf(
            getConnectedAudioDevices(context, selectedDeviceId)
        )
    }

    // Listen for real-time devices added/removed (Bluetooth pairing/unpairing, headphone connection)
    DisposableEffect(context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // Both callbacks discard the delta and rebuild the whole list, reading selectedDeviceId at
        // call time through the delegated state. That way a selection made after registration is
        // respected.
        val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                deviceList = getConnectedAudioDevices(context, selectedDeviceId)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                deviceList = getConnectedAudioDevices(context, selectedDeviceId)
            }
        }

        // Callbacks are delivered on the main looper, so the state writes inside them happen on
        // the UI thread. If the AudioManager is null, nothing is registered and the list only
        // changes on taps.
        audioManager?.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))

        onDispose {
            // Unregistering when the effect leaves composition, or when context changes, keeps the
            // callback from writing into state after the sheet is gone.
            audioManager?.unregisterAudioDeviceCallback(deviceCallback)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = spotifyDarkGray,
        contentColor = spotifyWhite,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // Header with title and description
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Devices,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = spotifyGreen
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = "Current Audio Output",
                        color = spotifyWhite,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        text = "Control live audio output on your device",
                        color = spotifySubtextGray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Animated list of live hardware audio outputs
            AnimatedContent(
                targetState = deviceList,
                transitionSpec = {
                    fadeIn(animationSpec = tween(300)) togetherWith fadeOut(animationSpec = tween(300))
                },
                label = "LiveAudioDevicesRefresh"
            ) { activeDevices ->
                Column {
                    // activeDevices is the snapshot AnimatedContent is animating, not necessarily
                    // the latest deviceList. During the 300 ms crossfade the outgoing and incoming
                    // lists are drawn together.
                    activeDevices.forEach { item ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable {
                                    // The list is rebuilt with item.id directly rather than by
                                    // reading the just-written state, so the new flags appear in
                                    // this same click. Routing runs last and can fail without
                                    // undoing the selection.
                                    selectedDeviceId = item.id
                                    // Rebuild the list so the new selection is shown
                                    deviceList = getConnectedAudioDevices(context, item.id)
                                    // Route playback to the chosen device
                                    routeAudioOutput(context, item)
                                },
                            color = spotifyCardGray
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Tint, status text and the check mark all follow item.isSelected.
                                // Under the no-id rule, several rows can appear active at once.
                                Icon(
                                    imageVector = item.iconVector,
                                    contentDescription = item.name,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (item.isSelected) spotifyGreen else spotifySubtextGray
                                )
                                Spacer(modifier = Modifier.width(16.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = item.name,
                                        color = spotifyWhite,
                                        style = MaterialTheme.typography.titleMedium.copy(
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    )
                                    Text(
                                        text = if (item.isSelected) "Active Output" else "Available",
                                        color = if (item.isSelected) spotifyGreen else spotifySubtextGray,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                if (item.isSelected) {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = "Active Device",
                                        modifier = Modifier.size(22.dp),
                                        tint = spotifyGreen
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Button that opens the system Bluetooth settings
            Button(
                onClick = {
                    // Open Bluetooth settings, then close the sheet
                    try {
                        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        // The settings screen is started from the composition's context. Any
                        // exception, such as no activity handling the action, is caught below.
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // onDismiss runs after this try/catch whether or not the settings screen
                        // opened, so the sheet always closes on this button.
                        Toast.makeText(context, "Unable to open Bluetooth Settings", Toast.LENGTH_SHORT).show()
                    }
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = spotifyGreen
                )
            )
            {
                Text("Open Bluetooth Settings", color = Color.Black, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
