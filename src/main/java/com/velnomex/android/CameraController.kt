/*
 * Runs a camera2 device by list index and keeps one capture session that feeds up to two surfaces,
 * a preview and a capture target. Setting or clearing either surface stores it and rebuilds the
 * session through restartSession; the session's onConfigured callback then issues the repeating
 * record request. Surfaces set before the device opens are kept and attached once onOpened fires.
 * Torch changes only reissue the request on the existing session. flipCamera closes the device but
 * keeps the surfaces, moves to the next index and reopens.
 */
package com.velnomex.android

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.view.Surface
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import timber.log.Timber

class CameraController(context: Context, private val config: StreamConfig) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * This is a position in cameraIdList, not an id string; getCameraIdAt clamps it to a valid
     * position.
     */
    private var cameraIndex = config.cameraId
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null

    private var previewSurface: Surface? = null
    private var captureSurface: Surface? = null
    private var torchOn = false

    fun cameraCount(): Int {
        return try {
            // Any failure from the camera service counts as zero cameras, which makes flipCamera
            // return without switching.
            cameraManager.cameraIdList.size
        } catch (e: Exception) {
            0
        }
    }

    fun getCameraIdAt(index: Int): String? {
        return try {
            val ids = cameraManager.cameraIdList
            if (ids.isEmpty()) {
                Timber.w("No cameras available")
                return null
            }
            // An out-of-range index is clamped. With two cameras, index 5 picks ids[1] and -1
            // picks ids[0].
            val idx = index.coerceIn(0, ids.size - 1)
            ids[idx]
        } catch (e: Exception) {
            Timber.e(e, "Failed to get camera ID")
            null
        }
    }

    /**
     * With no open device this returns and leaves the stored surfaces in place for onOpened to
     * use. With no surfaces, the session is torn down and no new one is created.
     */
    private fun restartSession() {
        val device = cameraDevice ?: return
        val surfaces = listOfNotNull(previewSurface, captureSurface)
        if (surfaces.isEmpty()) {
            captureSession?.close()
            captureSession = null
            return
        }

        // Close existing session
        captureSession?.close()
        // Cleared before creation so applyRepeatingRequest does nothing until onConfigured stores
        // the new session.
        captureSession = null

        try {
            // A null handler delivers these callbacks on the calling thread's Looper.
            device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    // The request is issued only here because setRepeatingRequest needs a
                    // configured session.
                    applyRepeatingRequest()
                    Timber.d("Capture session reconfigured with ${surfaces.size} target(s)")
                }

                // captureSession stays null after a failure, so torch changes have no effect until
                // the next successful restart.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Timber.e("Capture session configuration failed")
                }
            }, null)
        } catch (e: Exception) {
            Timber.e(e, "Failed to create capture session")
        }
    }

    /**
     * The request is rebuilt from the current surfaces, torch flag and fps on every call. With no
     * device or session it returns silently, so a torch change made earlier is applied at the next
     * onConfigured.
     */
    private fun applyRepeatingRequest() {
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        try {
            // Every stored surface is a target, so the preview and the capture surface receive the
            // same frames.
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            for (surface in listOfNotNull(previewSurface, captureSurface)) {
                builder.addTarget(surface)
            }
            builder.set(
                CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO
            )
            builder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )
            // Apply torch without changing AF mode
            builder.set(
                CaptureRequest.FLASH_MODE,
                if (torchOn) {
                    // Check that the current camera has a flash before attempting torch
                    val hasFlash = try {
                        // Flash support is checked for the current index on each call. After a
                        // flip to a camera without a flash, torchOn still yields FLASH_MODE_OFF.
                        val camId = getCameraIdAt(cameraIndex)
                        camId != null && cameraManager.getCameraCharacteristics(camId).get(
                            CameraCharacteristics.FLASH_INFO_AVAILABLE
                        ) == true
                    } catch (_: Exception) { false }
                    if (hasFlash) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
                } else {
                    CaptureRequest.FLASH_MODE_OFF
                }
            )

            // Set target FPS range
            val fpsRange = findFpsRange(config.fps)
            // Without an exact match, the AE fps range is left at the template's default.
            if (fpsRange != null) {
                builder.set(
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    fpsRange
                )
            }

            session.setRepeatingRequest(builder.build(), null, null)
        } catch (e: Exception) {
            Timber.e(e, "Failed to apply repeating request")
        }
    }

    /**
     * For fps 30, the ranges [15,30] and [30,30] yield [30,30], while [15,30] alone yields null.
     */
    private fun findFpsRange(fps: Int): Range<Int>? {
        return try {
            val camId = getCameraIdAt(cameraIndex) ?: return null
            val characteristics = cameraManager.getCameraCharacteristics(camId)
            val availableRanges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
            ) ?: return null

            // Only a range fixed exactly at the requested fps is used
            availableRanges.firstOrNull { it.lower == fps && it.upper == fps }
        } catch (e: Exception) {
            Timber.w(e, "Failed to pick FPS range, leaving default")
            null
        }
    }

    /**
     * Suspends until one callback resumes it. The isActive checks stop a later disconnect or error
     * from resuming a second time after onOpened has already resumed with true.
     */
    private suspend fun openCameraInternal(index: Int): Boolean = suspendCancellableCoroutine { cont ->
        try {
            val camId = getCameraIdAt(index)
            if (camId == null) {
                Timber.e("Camera not found at index $index")
                cont.resume(false)
            } else {
                val callback = object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        this@CameraController.cameraDevice = camera
                        Timber.d("Camera opened: $camId (index $index)")
                        cont.resume(true)
                        // Runs after the device is stored, so the session is built with any
                        // surfaces that were set while the camera was opening.
                        restartSession()
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        Timber.w("Camera disconnected")
                        camera.close()
                        // The device is cleared only if it is still the current one, so a callback
                        // from an older device cannot wipe a newer device.
                        if (cameraDevice == camera) cameraDevice = null
                        if (cont.isActive) cont.resume(false)
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        Timber.e("Camera error: $error")
                        camera.close()
                        if (cameraDevice == camera) cameraDevice = null
                        if (cont.isActive) cont.resume(false)
                    }
                }

                // A null handler sends the device callbacks to the calling thread's Looper.
                cameraManager.openCamera(camId, callback, null)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to open camera")
            if (cont.isActive) cont.resume(false)
        }
    }

    suspend fun openCamera(): Boolean {
        return openCameraInternal(cameraIndex)
    }

    /**
     * Returns the new index, or the unchanged one when there are fewer than two cameras. With
     * three cameras, index 2 wraps to 0. The result ignores whether the reopen succeeded, and the
     * torch is switched off for the new camera.
     */
    suspend fun flipCamera(): Int {
        val count = cameraCount()
        if (count < 2) return cameraIndex
        torchOn = false
        closeCamera(keepSurfaces = true)
        cameraIndex = (cameraIndex + 1) % count
        openCameraInternal(cameraIndex)
        return cameraIndex
    }

    fun isTorchOn(): Boolean = torchOn

    fun setPreviewSurface(surface: Surface?) {
        previewSurface = surface
        restartSession()
    }

    /**
     * The flag is stored even with no session and is picked up by the next request that is built.
     */
    fun setTorch(on: Boolean) {
        torchOn = on
        applyRepeatingRequest()
    }

    fun startCapture(surface: Surface) {
        captureSurface = surface
        restartSession()
    }

    fun stopCapture() {
        captureSurface = null
        restartSession()
    }

    /**
     * Surfaces are dropped but not released here. flipCamera passes true so the reopened device
     * reattaches the same surfaces.
     */
    fun closeCamera(keepSurfaces: Boolean = false) {
        try {
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            if (!keepSurfaces) {
                previewSurface = null
                captureSurface = null
            }
            Timber.d("Camera closed (keepSurfaces=$keepSurfaces)")
        } catch (e: Exception) {
            Timber.e(e, "Error closing camera")
        }
    }
}
