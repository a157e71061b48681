/*
 * Keeps a five-band equalizer setting as a StateFlow, saves it in SharedPreferences and mirrors it
 * onto an android.media.audiofx.Equalizer bound to one audio session. Stored state is loaded once
 * by init, guarded by isInitialized. Each mutator then updates the flow, saves it and pushes it to
 * hardware, in that order. Until attachToAudioSession has created an equalizer, those pushes do
 * nothing, but state and prefs still change. releaseHardware drops the equalizer so the next
 * attach builds a new one.
 */
package com.brivonor.music.playback

import android.content.Context
import android.media.audiofx.Equalizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object EqualizerManager {
    private const val PREFS_NAME = "brivonor_eq_prefs"
    private const val KEY_EQ_ENABLED = "key_eq_enabled"
    private const val KEY_EQ_PRESET = "key_eq_preset"
    private const val KEY_BAND_PREFIX = "key_eq_band_"

    private var audioEqualizer: Equalizer? = null
    /**
     * -1 means no session; attach rejects ids of zero or less, so it never matches a real id.
     */
    private var currentAudioSessionId: Int = -1
    @Volatile
    private var isInitialized: Boolean = false

    // Display labels for the five EQ bands
    val BAND_FREQUENCIES = listOf("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14 kHz")

    data class EqState(
        val isEnabled: Boolean = false,
        val presetName: String = "Flat",
        val bandGainsDb: List<Float> = listOf(0f, 0f, 0f, 0f, 0f)
    )

    /**
     * Gains in dB, one per band in BAND_FREQUENCIES order; updateBandGain compares against these
     * lists to name the current preset.
     */
    val PRESET_MAP = mapOf(
        "Flat" to listOf(0f, 0f, 0f, 0f, 0f),
        "Bass Booster" to listOf(6f, 4f, 1f, 0f, -1f),
        "Treble Booster" to listOf(-1f, 0f, 1f, 4f, 6f),
        "Pop" to listOf(-1f, 2f, 4f, 2f, -1f),
        "Rock" to listOf(5f, 3f, -1f, 3f, 5f),
        "Jazz" to listOf(3f, 2f, 1f, 2f, 4f),
        "Classical" to listOf(4f, 3f, 1f, 2f, 3f),
        "Vocal Booster" to listOf(-2f, 1f, 4f, 3f, 1f)
    )

    private val _eqState = MutableStateFlow(EqState())
    val eqState: StateFlow<EqState> = _eqState.asStateFlow()

    /**
     * Mutators call this so that savePrefs writes loaded values rather than the EqState defaults
     * over stored settings.
     */
    fun ensureInitialized(context: Context) {
        if (!isInitialized) {
            init(context)
        }
    }

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_EQ_ENABLED, false)
        val preset = prefs.getString(KEY_EQ_PRESET, "Flat") ?: "Flat"
        // Each band takes its stored float if present, else the preset's value, else 0; preset
        // "Rock" with no band keys gives [5, 3, -1, 3, 5].
        val gains = (0..4).map { prefs.getFloat(KEY_BAND_PREFIX + it, PRESET_MAP[preset]?.getOrNull(it) ?: 0f) }
        
        _eqState.value = EqState(enabled, preset, gains)
        isInitialized = true
        applyCurrentStateToHardware()
    }

    fun attachToAudioSession(audioSessionId: Int) {
        if (audioSessionId <= 0) return
        try {
            // Same session already attached: only reapply state instead of rebuilding the effect.
            if (audioEqualizer != null && currentAudioSessionId == audioSessionId) {
                applyCurrentStateToHardware()
                return
            }
            
            // Frees any equalizer bound to an older session before creating the new one.
            releaseHardware()
            audioEqualizer = Equalizer(0, audioSessionId).apply {
                enabled = _eqState.value.isEnabled
            }
            currentAudioSessionId = audioSessionId
            applyCurrentStateToHardware()
            android.util.Log.d("EqualizerManager", "Attached hardware Equalizer to session $audioSessionId")
        } catch (e: Exception) {
            android.util.Log.e("EqualizerManager", "Failed to attach hardware Equalizer to session $audioSessionId", e)
        }
    }

    private fun applyCurrentStateToHardware() {
        val eq = audioEqualizer ?: return
        try {
            val state = _eqState.value
            eq.enabled = state.isEnabled
            // Band levels are skipped while disabled; setEnabled reapplies them on re-enable.
            if (!state.isEnabled) return

            // Bands map by index only; if the hardware reports fewer than five, the extra gains
            // are not applied.
            val numBands = eq.numberOfBands.toInt().coerceAtMost(5)
            for (i in 0 until numBands) {
                val gainDb = state.bandGainsDb.getOrNull(i) ?: 0f
                // Convert gain from Float dB to Short millibels (multiply by 100)
                val millibels = (gainDb * 100).toInt().coerceIn(-1200, 1200).toShort()
                eq.setBandLevel(i.toShort(), millibels)
            }
        } catch (e: Exception) {
            android.util.Log.e("EqualizerManager", "Failed to apply EQ settings to hardware", e)
        }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        ensureInitialized(context)
        _eqState.update { current ->
            current.copy(isEnabled = enabled)
        }
        savePrefs(context)
        applyCurrentStateToHardware()
    }

    fun selectPreset(context: Context, presetName: String) {
        ensureInitialized(context)
        // An unknown preset name changes nothing and saves nothing.
        val gains = PRESET_MAP[presetName] ?: return
        _eqState.update { current ->
            current.copy(
                presetName = presetName,
                bandGainsDb = gains
            )
        }
        savePrefs(context)
        applyCurrentStateToHardware()
    }

    fun updateBandGain(context: Context, bandIndex: Int, newGainDb: Float) {
        ensureInitialized(context)
        if (bandIndex !in 0..4) return
        val currentGains = _eqState.value.bandGainsDb.toMutableList()
        // A request of 15 dB is stored as 12.
        currentGains[bandIndex] = newGainDb.coerceIn(-12f, 12f)
        
        // Raising band 0 of Flat to 6 gives "Custom"; setting it back to 0 matches "Flat" again,
        // since lists compare by exact float equality.
        val matchingPreset = PRESET_MAP.entries.find { it.value == currentGains }?.key ?: "Custom"
        
        _eqState.update { current ->
            current.copy(
                presetName = matchingPreset,
                bandGainsDb = currentGains
            )
        }
        savePrefs(context)
        applyCurrentStateToHardware()
    }

    fun resetToFlat(context: Context) {
        selectPreset(context, "Flat")
    }

    /**
     * Restore EQ state pulled from the cloud, normalizing to five clamped bands,
     * and write it to preferences synchronously.
     */
    fun restoreFromCloud(context: Context, isEnabled: Boolean, presetName: String, bandGainsDb: List<Float>) {
        // Missing bands fall back to the preset's values, so [2] with preset "Pop" gives [2, 2, 4,
        // 2, -1].
        val normalizedGains = (0..4).map { i ->
            (bandGainsDb.getOrNull(i) ?: PRESET_MAP[presetName]?.getOrNull(i) ?: 0f).coerceIn(-12f, 12f)
        }
        _eqState.value = EqState(
            isEnabled = isEnabled,
            presetName = if (presetName.isBlank()) "Flat" else presetName,
            bandGainsDb = normalizedGains
        )
        // Marks the state as loaded so a later ensureInitialized won't reread prefs over the
        // restored values.
        isInitialized = true
        savePrefs(context, synchronous = true)
        applyCurrentStateToHardware()
    }

    /**
     * Force a synchronous disk write of the current EQ state.
     */
    fun flushPrefsToDisk(context: Context) {
        ensureInitialized(context)
        savePrefs(context, synchronous = true)
    }

    private fun savePrefs(context: Context, synchronous: Boolean = false) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val state = _eqState.value
        val editor = prefs.edit()
            .putBoolean(KEY_EQ_ENABLED, state.isEnabled)
            .putString(KEY_EQ_PRESET, state.presetName)
            
        // One float key per band, suffixed with its index 0 to 4.
        state.bandGainsDb.forEachIndexed { index, gain ->
            editor.putFloat(KEY_BAND_PREFIX + index, gain)
        }
        
        // commit blocks until written; apply returns at once and writes in the background.
        if (synchronous) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun releaseHardware() {
        try {
            audioEqualizer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared even if release threw, so the next attach always creates a fresh equalizer.
        audioEqualizer = null
        currentAudioSessionId = -1
    }
}
