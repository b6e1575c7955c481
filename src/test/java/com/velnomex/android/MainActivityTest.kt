/*
 * Checks MainActivity's state right after AppHost launches it, and what happens when the preview
 * surface goes away. It also covers how the bitrate slider saves and labels values, and how the
 * USB and Wi-Fi buttons respond.
 */
package com.velnomex.android

import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.velnomex.android.AppHost.sessionTargets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsScreenBindsServiceAndPreviewsSavedCamera() {
        // Saved before launch, so onCreate reads 3000 kbps: progress 2 and label "3 Mbps".
        ConfigManager(RuntimeEnvironment.getApplication()).setBitrate(3000)
        val activity = AppHost.launch()

        assertEquals(activity.getString(R.string.conn_searching), activity.findViewById<TextView>(R.id.status_text).text)
        assertEquals(2, activity.bitrateSlider.progress)
        assertEquals("3 Mbps", activity.bitrateValueText.text)
        assertNotNull(activity.streamService)
        // While not streaming, the session carries only the preview surface.
        assertEquals(listOf(activity.previewSurface), activity.cameraController!!.sessionTargets())
    }

    @Test
    fun destroyedPreviewSurfaceLeavesTheCameraSession() {
        val activity = AppHost.launch()
        activity.findViewById<TextureView>(R.id.preview).surfaceTextureListener!!
            .onSurfaceTextureDestroyed(SurfaceTexture(0))

        assertNull(activity.previewSurface)
        // Losing the surface leaves no capture session at all.
        assertNull(activity.cameraController!!.sessionTargets())
    }

    @Test
    fun bitrateSliderSavesUserDragsOnlyAndAlwaysRelabels() {
        val activity = AppHost.launch()
        val slider = activity.bitrateSlider

        // A change from code relabels (6 becomes "7 Mbps") but keeps the saved default of 5000
        // kbps.
        slider.progress = 6
        assertEquals("7 Mbps", activity.bitrateValueText.text)
        assertEquals(5000, activity.configStore.config.bitratekbps)

        // A key press counts as a user change, so 7 steps up to 8 and 8000 kbps is saved.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("8 Mbps", activity.bitrateValueText.text)
        assertEquals(8000, activity.configStore.config.bitratekbps)
    }

    @Test
    fun usbButtonSelectsUsbModeAndWifiButtonSaysComingSoon() {
        val activity = AppHost.launch()
        val usb = activity.findViewById<View>(R.id.usb_button)
        val wifi = activity.findViewById<View>(R.id.wifi_button)

        // Wi-Fi only shows a toast and stays unselected.
        wifi.performClick()
        assertEquals("Wi-Fi mode is coming soon", ShadowToast.getTextOfLatestToast())
        assertFalse(wifi.isSelected)

        usb.performClick()
        assertTrue(usb.isSelected)
    }
}
