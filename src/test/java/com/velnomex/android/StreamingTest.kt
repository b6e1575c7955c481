/*
 * Drives streaming end to end. Clicks on MainActivity start and stop VideoStreamService, whose
 * StreamServer listens on a free local port saved in the config, and bytes queued into the
 * encoder's MediaCodec are expected to reach a TCP client. Helpers click and idle the looper, wait
 * for the server to run and for a client to be counted, queue codec input and read exact byte
 * counts.
 */
package com.velnomex.android

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.velnomex.android.AppHost.await
import com.velnomex.android.AppHost.encoder
import com.velnomex.android.AppHost.server
import com.velnomex.android.AppHost.sessionTargets
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    /**
     * Picked once per test instance by binding port 0 and closing the socket.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Three small payloads queued as codec config, key frame and ordinary frame; the client checks
     * their exact bytes.
     */
    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42)
    private val keyFrame = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2)
    private val frame = byteArrayOf(0, 0, 0, 1, 0x41, 3)

    /**
     * Two cameras by default so flip has somewhere to go; the port is saved before launch so the
     * server listens on it.
     */
    private fun launch(cameras: Int = 2, permission: Boolean = true): MainActivity {
        ConfigManager(RuntimeEnvironment.getApplication()).setPort(port)
        return AppHost.launch(cameras, permission)
    }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        AppHost.idle()
    }

    private fun MainActivity.startLive(): MainActivity {
        click(R.id.record_button)
        // Waits until the service's server reports it is running.
        await { streamService!!.server()?.takeIf { it.isRunning } }
        return this
    }

    private fun MainActivity.connectClient(): Socket {
        // Retries until the server accepts, then waits until the service counts the client, so no
        // frame is sent before it is registered.
        val client = await { runCatching { Socket("127.0.0.1", port) }.getOrNull() }
        client.soTimeout = 5000
        await { streamService!!.getStatus().connectedClients.takeIf { it == 1 } }
        return client
    }

    private fun MainActivity.codec(): MediaCodec = streamService!!.encoder()!!.codec

    private fun MediaCodec.queue(bytes: ByteArray, flags: Int) {
        // Waits up to one second for a free input buffer; the bytes go in at offset 0 with the
        // given flags.
        val index = dequeueInputBuffer(1_000_000)
        getInputBuffer(index)!!.put(bytes)
        queueInputBuffer(index, 0, bytes.size, 0, flags)
    }

    /**
     * readFully blocks until exactly size bytes arrive and throws on end of stream or on the
     * socket timeout.
     */
    private fun Socket.read(size: Int) = ByteArray(size).also { DataInputStream(getInputStream()).readFully(it) }

    private fun MainActivity.statusText() = findViewById<TextView>(R.id.status_text).text.toString()

    private fun MainActivity.keepsScreenOn() =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun recordStartsStreamingFromTheCameraIntoTheEncoder() {
        val activity = launch()
        activity.bitrateSlider.progress = 2
        activity.startLive()

        // Starting live is expected to leave 60 fps and the slider's 3000 kbps in the saved
        // config, with the rest at defaults.
        assertEquals(StreamConfig("1920x1080", 60, 3000, port, 0), activity.configStore.config)
        val targets = activity.cameraController!!.sessionTargets()!!
        // Live adds the capture surface after the preview one.
        assertEquals(2, targets.size)
        assertEquals(activity.previewSurface, targets[0])
        assertTrue(activity.liveBadge.isShown)
        assertTrue(activity.keepsScreenOn())
        assertEquals(activity.getString(R.string.conn_streaming), activity.statusText())
        activity.connectClient().close()
    }

    @Test
    fun recordWithoutPermissionOnlyAsksAndWithoutCameraSaysSo() {
        val activity = launch(cameras = 0, permission = false)
        activity.click(R.id.record_button)
        // Without permission the click only asks for CAMERA and leaves streaming and the config
        // untouched.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(activity.isStreaming)
        assertEquals(StreamConfig(port = port), activity.configStore.config)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Permission is now held but no camera exists, so no controller is stored and record
        // reports it.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.click(R.id.record_button)
        assertEquals("Camera not ready yet", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isStreaming)
    }

    @Test
    fun clientsReceiveFramesWithSpsPpsBeforeKeyFramesAndAreDroppedWhenGone() {
        val activity = launch().startLive()
        val client = activity.connectClient()
        val codec = activity.codec()

        codec.queue(sps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        codec.queue(keyFrame, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        codec.queue(frame, 0)
        // The config bytes arrive directly before the key frame and are read as one block.
        assertArrayEquals(sps + keyFrame, client.read(sps.size + keyFrame.size))
        assertArrayEquals(frame, client.read(frame.size))

        client.close()
        // Frames keep being queued while waiting, so the server keeps writing until the closed
        // client is dropped and the count reaches 0.
        await {
            codec.queue(frame, 0)
            Thread.sleep(20)
            activity.streamService!!.getStatus().connectedClients.takeIf { it == 0 }
        }
    }

    @Test
    fun secondRecordClickStopsServerEncoderAndCapture() {
        val activity = launch().startLive()
        val client = activity.connectClient()
        val encoder = activity.streamService!!.encoder()!!

        activity.click(R.id.record_button)

        // -1 means the server closed the client's connection.
        assertEquals(-1, client.getInputStream().read())
        assertFalse(encoder.isEncoding)
        assertNull(encoder.codec)
        assertEquals(listOf(activity.previewSurface), activity.cameraController!!.sessionTargets())
        assertFalse(activity.cameraController!!.isTorchOn())
        assertFalse(activity.liveBadge.isShown)
        assertFalse(activity.keepsScreenOn())
        assertEquals(activity.getString(R.string.conn_searching), activity.statusText())
    }

    @Test
    fun flipRestartsTheLiveStreamOnTheNextCameraAndNeedsTwo() {
        val activity = launch().startLive()
        val oldEncoder = activity.streamService!!.encoder()
        activity.click(R.id.flip_button)

        // Flip moves from camera id 0 to 1, and the stream keeps running on a new encoder.
        assertEquals(1, activity.configStore.config.cameraId)
        assertTrue(activity.streamService!!.isStreaming())
        await { activity.streamService!!.encoder()?.takeIf { it !== oldEncoder } }
        val client = activity.connectClient()
        activity.codec().queue(frame, 0)
        assertArrayEquals(frame, client.read(frame.size))
        assertEquals(2, activity.cameraController!!.sessionTargets()!!.size)

        val cameraManager = activity.getSystemService(CameraManager::class.java)
        // With camera "1" gone only one remains, so a second flip is refused with a toast.
        shadowOf(cameraManager).removeCamera("1")
        activity.click(R.id.flip_button)
        assertEquals("Only one camera available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statusReportsFramesClientsAndUptimeWhileLive() {
        val activity = launch().startLive()
        val client = activity.connectClient()
        activity.codec().queue(frame, 0)
        client.read(frame.size)

        // Polls until the one queued frame is counted.
        val status = await { activity.streamService!!.getStatus().takeIf { it.frameCount == 1L } }
        assertTrue(status.isStreaming)
        assertEquals(port, status.config!!.port)
        assertEquals(1, status.connectedClients)
        assertTrue(status.uptime >= 0)

        activity.click(R.id.record_button)
        assertFalse(activity.streamService!!.getStatus().isStreaming)
    }

    /**
     * Runs with Robolectric's plain ShadowMediaCodec, so the encoder gets no input surface. The
     * service is expected to stop the stream, leaving the session preview-only.
     */
    @Test
    @Config(shadows = [ShadowMediaCodec::class])
    fun withoutAnEncoderSurfaceTheServiceStopsTheStream() {
        val activity = launch()
        activity.click(R.id.record_button)

        assertFalse(activity.streamService!!.isStreaming())
        assertEquals(listOf(activity.previewSurface), activity.cameraController!!.sessionTargets())
    }
}
