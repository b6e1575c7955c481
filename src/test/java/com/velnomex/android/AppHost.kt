/*
 * Prepares Robolectric the way a device would before MainActivity starts, then builds the
 * activity. That setup covers the permission, the cameras, a bound VideoStreamService and a
 * 640x480 preview surface. Tests use await to poll for results produced on other threads. The
 * extension functions read private fields by reflection to inspect the service's encoder and
 * server and the controller's session.
 */
package com.velnomex.android

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.velnomex.android.service.VideoStreamService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Does the host's part of starting the app: cameras, the service's binder, the preview surface. */
object AppHost {
    fun launch(cameras: Int = 1, permission: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera ids are the loop index as a string, "0", "1" and so on; zero cameras adds none.
        repeat(cameras) { shadowOf(cameraManager).addCamera("$it", ShadowCameraCharacteristics.newCameraCharacteristics()) }
        val service = Robolectric.setupService(VideoStreamService::class.java)
        // Must come before the activity is built, since onCreate binds the service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoStreamService::class.java), service.onBind(null),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work queued on the main looper during creation before the surface arrives.
        idle()
        activity.findViewById<TextureView>(R.id.preview).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls [value], idling the main looper, until it is non-null or five seconds have passed. */
    fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Idling first lets main-looper work run; the 10 ms sleep gives other threads time
            // between polls.
            idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun VideoStreamService.encoder() = privateField("encoder") as VideoEncoder?

    fun VideoStreamService.server() = privateField("server") as StreamServer?

    private fun Any.privateField(name: String): Any? =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** The surfaces of the controller's configured capture session, or null without a session. */
    fun CameraController.sessionTargets(): List<Surface>? {
        // Surfaces are listed only while a session exists, preview first, and any null one is
        // dropped.
        privateField("captureSession") as CameraCaptureSession? ?: return null
        return listOfNotNull(privateField("previewSurface") as Surface?, privateField("captureSurface") as Surface?)
    }
}
