/*
 * Checks EqualizerManager's gain clamping, its preset naming and the state it reloads from
 * brivonor_eq.json.
 */
package com.brivonor.music.shared.playback

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class EqualizerManagerTest {
    @Test
    fun bandGainsAreClampedNamedByTheirPresetAndKeptAcrossARestart() {
        // Removes any saved state, so init does not start from an earlier run's settings.
        File(System.getProperty("user.home"), ".brivonor/brivonor_eq.json").delete()
        EqualizerManager.init()
        EqualizerManager.selectPreset(presetName = "Rock")
        EqualizerManager.updateBandGain(bandIndex = 0, newGainDb = 40f)
        assertEquals("Custom", EqualizerManager.eqState.value.presetName)
        // The 40 dB request is clamped to 12 dB.
        assertEquals(12f, EqualizerManager.eqState.value.bandGainsDb[0])

        EqualizerManager.updateBandGain(bandIndex = 0, newGainDb = 5f)
        // Setting band 0 back to Rock's 5 dB makes the gains match Rock again, so the name
        // returns.
        assertEquals("Rock", EqualizerManager.eqState.value.presetName)
        // An unknown preset changes nothing: the reloaded state still names Rock.
        EqualizerManager.selectPreset(presetName = "No Such Preset")
        EqualizerManager.setEnabled(enabled = true)

        EqualizerManager.init()
        assertEquals(EqualizerManager.EqState(true, "Rock", listOf(5f, 3f, -1f, 3f, 5f)), EqualizerManager.eqState.value)
    }
}
