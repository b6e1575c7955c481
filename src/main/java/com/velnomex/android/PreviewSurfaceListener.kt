/*
 * Links a TextureView's surface lifetime to the activity. The texture is wrapped in a Surface when
 * it appears and handed over for the camera preview. On destruction, the surface is detached from
 * the camera and then released.
 */
package com.velnomex.android

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

class PreviewSurfaceListener(private val activity: MainActivity) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, w: Int, h: Int) {
        val surface = Surface(surfaceTexture)
        activity.previewSurface = surface
        activity.onPreviewSurfaceReady()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Detached before release so the session is rebuilt without a surface that is about to
        // become invalid.
        activity.cameraController?.setPreviewSurface(null)
        activity.previewSurface?.release()
        activity.previewSurface = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
