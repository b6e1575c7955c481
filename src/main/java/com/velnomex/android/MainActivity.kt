/*
 * Runs the camera streaming screen. It wires the record, flip, USB and Wi-Fi buttons, the preview
 * TextureView and the bitrate slider to listener objects that are given this activity. It also
 * binds VideoStreamService, whose instance lands in streamService once connected. The camera is
 * opened on MainScope at start if CAMERA permission is held, or after a granted request, and the
 * controller is stored only after its camera opens. onPreviewSurfaceReady needs both that
 * controller and previewSurface, so openCamera calls it again when a controller arrives. onDestroy
 * unbinds, closes the camera and cancels the scope.
 */
package com.velnomex.android

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.ui.ButtonClickListener
import app.ui.RecordButtonAnimator
import com.velnomex.android.service.VideoStreamService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * MainScope dispatches on the main thread, so the coroutine in openCamera may touch views and
     * fields directly; onDestroy cancels it.
     */
    val scope = MainScope()
    /**
     * Matched in onRequestPermissionsResult; a result carrying any other request code is ignored.
     */
    val permissionRequestCode = 1

    lateinit var configStore: ConfigManager
    var cameraController: CameraController? = null
    var streamService: VideoStreamService? = null
    var isStreaming = false
    var surfaceReady = false
    var previewSurface: Surface? = null

    lateinit var bitrateSlider: SeekBar
    lateinit var bitrateValueText: TextView
    lateinit var liveBadge: View
    lateinit var recordButtonInner: View
    private lateinit var recordButton: View
    private lateinit var flipButton: View
    private lateinit var usbButton: View
    private lateinit var wifiButton: View
    private lateinit var statusText: TextView

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Stays null if the binder is not this service's LocalBinder; it is set only once the
            // binding completes, so it is still null during onCreate.
            streamService = (binder as? VideoStreamService.LocalBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            streamService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        configStore = ConfigManager(this)
        bitrateSlider = findViewById(R.id.bitrate_slider)
        bitrateValueText = findViewById(R.id.bitrate_value)
        liveBadge = findViewById(R.id.live_badge)
        recordButtonInner = findViewById(R.id.record_button_inner)
        recordButton = findViewById(R.id.record_button)
        flipButton = findViewById(R.id.flip_button)
        usbButton = findViewById(R.id.usb_button)
        wifiButton = findViewById(R.id.wifi_button)
        statusText = findViewById(R.id.status_text)

        // Each listener gets its button's index in this list (record 0, flip 1, USB 2, Wi-Fi 3),
        // so reordering the list changes what each button does.
        listOf(recordButton, flipButton, usbButton, wifiButton).forEachIndexed { mode, button ->
            button.setOnClickListener(ButtonClickListener(this, mode))
        }
        findViewById<TextureView>(R.id.preview).surfaceTextureListener = PreviewSurfaceListener(this)
        // Progress is kbps divided by 1000, minus 1: 5000 kbps gives 4 and 3000 gives 2.
        bitrateSlider.progress = configStore.config.bitratekbps / 1000 - 1
        // Calls the listener once with fromUser false, so it handles the loaded value before any
        // drag.
        BitrateSeekBarListener(this).also { bitrateSlider.setOnSeekBarChangeListener(it) }
            .onProgressChanged(bitrateSlider, bitrateSlider.progress, false)
        showStatus(R.string.conn_searching, false)
        updateControls()

        bindService(Intent(this, VideoStreamService::class.java), connection, BIND_AUTO_CREATE)
        // Without the permission, the camera waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty grant array, as from a cancelled request, as a denial.
        if (requestCode == permissionRequestCode && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    override fun onDestroy() {
        unbindService(connection)
        cameraController?.closeCamera()
        scope.cancel()
        super.onDestroy()
    }

    /** Opens the saved camera; the controller is handed out only once its camera is open. */
    private fun openCamera() {
        // A held controller means the camera is already open.
        if (cameraController != null) return
        scope.launch {
            val controller = CameraController(this@MainActivity, configStore.config)
            // On failure the controller is dropped and cameraController stays null, so the
            // controls stay dimmed and a later call can try again.
            if (controller.openCamera()) {
                cameraController = controller
                updateControls()
                onPreviewSurfaceReady()
            }
        }
    }

    /** Hands the preview surface to the camera once both are there. */
    fun onPreviewSurfaceReady() {
        val surface = previewSurface ?: return
        val controller = cameraController ?: return
        controller.setPreviewSurface(surface)
        surfaceReady = true
    }

    /** Dims the camera controls while no camera is open; they stay clickable to say why. */
    fun updateControls() {
        // Only record and flip depend on the camera; USB and Wi-Fi keep full alpha.
        val alpha = if (cameraController != null) 1f else 0.5f
        recordButton.alpha = alpha
        flipButton.alpha = alpha
    }

    fun setLiveMode(live: Boolean) {
        recordButton.isSelected = live
    }

    fun switchToMode(wifi: Boolean) {
        usbButton.isSelected = !wifi
        wifiButton.isSelected = wifi
    }

    fun showStatus(message: Int, live: Boolean) {
        statusText.setText(message)
        statusText.setTextColor(getColor(if (live) R.color.status_live else R.color.status_idle))
    }

    /** Shrinks the record button's inner view while live and grows it back afterwards. */
    fun animateRecordButton(live: Boolean) {
        val size = resources.getDimensionPixelSize(if (live) R.dimen.record_inner_live else R.dimen.record_inner_idle)
        // Starts from the current width, so a switch mid-animation carries on from where the view
        // is.
        ValueAnimator.ofInt(recordButtonInner.layoutParams.width, size).apply {
            addUpdateListener(RecordButtonAnimator(recordButtonInner.layoutParams, this@MainActivity))
            start()
        }
    }
}
