/*
 * Holds a five-band equalizer setting (on/off, preset name, gain per band in dB) in a state flow
 * and persists it as JSON in a config folder under the user's home directory. The file is read
 * once, either through init or lazily on the first call that goes through ensureInitialized. After
 * that, each mutator updates the flow and then rewrites the whole file through savePrefs.
 */
package com.brivonor.music.shared.playback

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object EqualizerManager {
    private const val EQ_FILE_NAME = "brivonor_eq.json"

    data class EqState(
        val isEnabled: Boolean = false,
        val presetName: String = "Flat",
        val bandGainsDb: List<Float> = listOf(0f, 0f, 0f, 0f, 0f)
    )

    /**
     * Only this object writes the backing flow; observers collect the read-only eqState.
     */
    private val _eqState = MutableStateFlow(EqState())
    val eqState: StateFlow<EqState> = _eqState.asStateFlow()

    /**
     * Volatile so that a flag set on one thread is seen by callers on other threads.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Each list has five gains in the same order as BAND_FREQUENCIES. updateBandGain compares
     * whole lists against these to recover a preset name.
     */
    val PRESET_MAP = mapOf(
        "Flat" to listOf(0f, 0f, 0f, 0f, 0f),
        "Bass Booster" to listOf(6f, 4f, 1f, 0f, -1f),
        "Treble Booster" to listOf(-1f, 0f, 1f, 4f, 6f),
        "Pop" to listOf(-1f, 2f, 4f, 2f, -1f),
        "Rock" to listOf(5f, 3f, -1f, 3f, 5f),
        "Jazz" to listOf(3f, 2f, 1f, 2f, 4f),
        "Classical" to listOf(4f, 3f, 1f, 2f, 3f),
        "Heavy Metal" to listOf(4f, 2f, -1f, 3f, 4f),
        "Vocal Booster" to listOf(-2f, 1f, 4f, 3f, 1f)
    )

    val BAND_FREQUENCIES = listOf("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14 kHz")

    private fun getStorageDir(): File {
        // Falls back to the working directory when the property is absent.
        val homeDir = System.getProperty("user.home") ?: "."
        val configDir = File(homeDir, ".brivonor")
        if (!configDir.exists()) {
            configDir.mkdirs()
        }
        return configDir
    }

    private fun getEqFile(): File = File(getStorageDir(), EQ_FILE_NAME)

    fun ensureInitialized(context: Any? = null) {
        if (!isInitialized) {
            init(context)
        }
    }

    // Initialization Entry Point
    fun init(context: Any? = null) {
        val file = getEqFile()
        if (file.exists()) {
            try {
                val jsonContent = file.readText()
                val root = JSONObject(jsonContent)
                val isEnabled = root.optBoolean("key_eq_enabled", false)
                val presetName = root.optString("key_eq_preset", "Flat")
                
                val gainsArray = root.optJSONArray("key_eq_gains")
                val gains = mutableListOf<Float>()
                // Example: a saved array with only three gains is ignored and the named preset's
                // gains are used, or flat zeros if the name is unknown. Entries beyond five are
                // dropped.
                if (gainsArray != null && gainsArray.length() >= 5) {
                    for (i in 0 until 5) {
                        gains.add(gainsArray.optDouble(i, 0.0).toFloat())
                    }
                } else {
                    gains.addAll(PRESET_MAP[presetName] ?: listOf(0f, 0f, 0f, 0f, 0f))
                }
                
                _eqState.value = EqState(isEnabled, presetName, gains)
            } catch (e: Exception) {
                _eqState.value = EqState()
            }
        } else {
            _eqState.value = EqState()
        }
        // Set even after a missing or unreadable file, so loading is not retried.
        isInitialized = true
    }

    fun attachToAudioSession(audioSessionId: Int) {
        // No-op
    }

    fun setEnabled(context: Any? = null, enabled: Boolean) {
        ensureInitialized(context)
        _eqState.update { it.copy(isEnabled = enabled) }
        savePrefs(context)
    }

    fun selectPreset(context: Any? = null, presetName: String) {
        ensureInitialized(context)
        // An unknown preset name leaves the state unchanged and writes nothing.
        val gains = PRESET_MAP[presetName] ?: return
        _eqState.update { it.copy(presetName = presetName, bandGainsDb = gains) }
        savePrefs(context)
    }

    fun updateBandGain(context: Any? = null, bandIndex: Int, newGainDb: Float) {
        ensureInitialized(context)
        if (bandIndex !in 0..4) return

        val currentGains = _eqState.value.bandGainsDb.toMutableList()
        // Example: 15 becomes 12 and -20 becomes -12.
        val clampedGain = newGainDb.coerceIn(-12f, 12f)
        currentGains[bandIndex] = clampedGain

        // Floats are compared exactly. Example: from Flat, setting band 0 to 6 gives [6,0,0,0,0],
        // which matches no preset, so the name becomes "Custom".
        val matchingPreset = PRESET_MAP.entries.find { it.value == currentGains }?.key ?: "Custom"
        _eqState.update { it.copy(presetName = matchingPreset, bandGainsDb = currentGains) }
        savePrefs(context)
    }

    fun resetToFlat(context: Any? = null) {
        selectPreset(context, "Flat")
    }

    fun restoreFromCloud(context: Any? = null, isEnabled: Boolean, presetName: String, bandGainsDb: List<Float>) {
        // Example: gains [3, 20] with preset "Pop" give 3, then 12 (clamped), then Pop's 4, 2, -1
        // for the missing bands.
        val normalizedGains = (0..4).map { i ->
            val gain = bandGainsDb.getOrNull(i) ?: (PRESET_MAP[presetName]?.getOrNull(i) ?: 0f)
            gain.coerceIn(-12f, 12f)
        }
        _eqState.value = EqState(isEnabled, presetName.ifBlank { "Flat" }, normalizedGains)
        // Marks the state as loaded so that a later ensureInitialized does not replace the
        // restored values with the file's contents.
        isInitialized = true
        savePrefs(context)
    }

    fun flushPrefsToDisk(context: Any? = null) {
        ensureInitialized(context)
        savePrefs(context)
    }

    private fun savePrefs(context: Any? = null) {
        try {
            val state = _eqState.value
            val root = JSONObject().apply {
                put("key_eq_enabled", state.isEnabled)
                put("key_eq_preset", state.presetName)
                put("key_eq_gains", JSONArray(state.bandGainsDb))
            }
            val file = getEqFile()
            // Rewrites the whole file with two-space indentation. Failures are only printed, so
            // memory and disk can then disagree.
            file.writeText(root.toString(2))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun releaseHardware() {
        // No-op
    }
}
