/*
 * Checks ConfigManager's defaults on a fresh application, that each setter changes only its own
 * field, and how StreamConfig parses a resolution string.
 */
package com.velnomex.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    @Test
    fun keepsDefaultsAndEachSetterChangesItsOwnValue() {
        val store = ConfigManager(RuntimeEnvironment.getApplication())
        assertEquals(StreamConfig("1920x1080", 30, 5000, 5556, 0), store.config)

        store.setResolution("1280x720")
        store.setFps(60)
        store.setBitrate(2000)
        store.setPort(6000)
        // cameraId has no setter used here, so it goes through saveConfig with a copy.
        store.saveConfig(store.config.copy(cameraId = 1))
        assertEquals(StreamConfig("1280x720", 60, 2000, 6000, 1), store.config)
    }

    @Test
    fun resolutionFallsBackPerAxis() {
        assertEquals(1280 to 720, StreamConfig("1280x720").let { it.width to it.height })
        // A missing or unparsable axis takes its default: no height gives 1080, and a bad width
        // part gives 1920.
        assertEquals(1280 to 1080, StreamConfig("1280").let { it.width to it.height })
        assertEquals(1920 to 720, StreamConfig("wide x720").let { it.width to it.height })
    }
}
