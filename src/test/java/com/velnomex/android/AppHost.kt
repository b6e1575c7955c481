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
        repeat(cameras) { shadowOf(cameraManager).addCamera("$it", ShadowCameraCharacteristics.newCameraCharacteristics()) }
        val service = Robolectric.setupService(VideoStreamService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoStreamService::class.java), service.onBind(null),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<TextureView>(R.id.preview).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The surfaces of the controller's configured capture session, or null without a session. */
    fun CameraController.sessionTargets(): List<Surface>? {
        fun field(name: String) = CameraController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
        field("captureSession") as CameraCaptureSession? ?: return null
        return listOfNotNull(field("previewSurface") as Surface?, field("captureSurface") as Surface?)
    }
}
