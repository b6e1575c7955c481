/*
 * Routes clicks from several controls through one listener, and mode chooses the action: 0 starts
 * or stops streaming, 1 switches cameras, 2 calls switchToMode(false), and any other value shows a
 * toast. Each path reads and writes shared state on the activity, chiefly isStreaming and
 * surfaceReady, and drives the camera controller and the stream service together. Starting saves a
 * config built from the slider before the service opens its stream, then hands the surface the
 * service returns to camera capture.
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.velnomex.android.MainActivity
import com.velnomex.android.R
import kotlinx.coroutines.launch

class ButtonClickListener(val activity: MainActivity, val mode: Int) : View.OnClickListener {
override fun onClick(v: View) {
    when (mode) {

        2 -> activity.switchToMode(false)

        // Flip between front and back cameras
        1 -> {
        val controller = activity.cameraController ?: return
        if (controller.cameraCount() < 2) {
        Toast.makeText(
        activity, "Only one camera available", Toast.LENGTH_SHORT,
        ).show()
        return
        }
        activity.scope.launch {
        // Capture is stopped before the flip, and the stream is restarted after it, only if
        // streaming was running when the coroutine began.
        val wasStreaming = activity.isStreaming
        if (wasStreaming) activity.cameraController?.stopCapture()
        val newId = controller.flipCamera()
        // The new id is saved so that the restart below and later reads of getConfig use the
        // flipped camera.
        activity.configStore.saveConfig(activity.configStore.getConfig().copy(cameraId = newId))
        activity.surfaceReady = false
        activity.updateControls()
        if (wasStreaming) {
        activity.streamService?.let { svc ->
        svc.stopStreaming()
        svc.startStreaming(activity.configStore.getConfig()) { surface ->
        controller.startCapture(surface)
        }
        }
        }
        }
        }

        // Start or stop streaming
        0 -> {
        // The stop path ends the stream first, then capture, then the torch, and only then resets
        // the UI and keep-screen-on.
        if (activity.isStreaming) {
        // --- STOP ---
        activity.streamService?.stopStreaming()
        activity.cameraController?.stopCapture()
        activity.cameraController?.setTorch(false)
        activity.surfaceReady = false
        activity.updateControls()
        activity.isStreaming = false
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.setLiveMode(false)
        activity.liveBadge.visibility = View.INVISIBLE
        activity.animateRecordButton(false)
        activity.showStatus(R.string.conn_searching, false)
        } else {
        // --- START ---
        val hasCamera = ContextCompat.checkSelfPermission(
        activity, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        // Without permission this click only asks for it, and streaming does not start here.
        if (!hasCamera) {
        ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.CAMERA),
        activity.permissionRequestCode,
        )
        } else {
        val controller = activity.cameraController ?: run {
        Toast.makeText(
        activity,
        "Camera not ready yet",
        Toast.LENGTH_SHORT,
        ).show()
        return
        }
        // Bitrate rises by 1000 kbps per slider step: progress 0 gives 1000 and progress 4 gives
        // 5000, while resolution and fps stay fixed.
        val progress = activity.bitrateSlider.progress
        val resW = 1920
        val resH = 1080
        val fps = 60
        val bitrateKbps = (progress + 1) * 1000

        val config = activity.configStore.getConfig().copy(
        resolution = "${resW}x$resH",
        fps = fps,
        bitratekbps = bitrateKbps,
        )
        activity.configStore.saveConfig(config)

        val service = activity.streamService
        if (service != null) {
        // Capture starts on the surface handed back by the stream service.
        service.startStreaming(config) { encoderSurface ->
        controller.startCapture(encoderSurface)
        }

        // Streaming state is set as soon as startStreaming returns, without waiting for the
        // surface callback.
        activity.isStreaming = true
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.setLiveMode(true)
        activity.liveBadge.isVisible = true
        activity.animateRecordButton(true)
        activity.showStatus(R.string.conn_streaming, true)
        } else {
        Toast.makeText(
        activity,
        "Streaming service not ready",
        Toast.LENGTH_SHORT,
        ).show()
        }
        }
        }
        }

        else -> Toast.makeText(
        activity, "Wi-Fi mode is coming soon", Toast.LENGTH_SHORT,
        ).show()
    }
}
}
