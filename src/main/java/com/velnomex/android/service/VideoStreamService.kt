package com.velnomex.android.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.view.Surface
import com.velnomex.android.StreamConfig
import com.velnomex.android.StreamServer
import com.velnomex.android.VideoEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import logging.DebugLogger

class VideoStreamService : Service() {
    
    private val binder = LocalBinder()
    /**
     * Runs on the main dispatcher, so setup, teardown and status reads share one thread; onDestroy
     * cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    
    private var server: StreamServer? = null
    private var encoder: VideoEncoder? = null
    private var config: StreamConfig? = null
    /**
     * Set before the setup coroutine runs, so a second startStreaming call returns at once even
     * while the server and encoder are still being created.
     */
    private var streaming = false
    /**
     * Raised once per encoded frame by the encoder callback and reset only when streaming starts,
     * so getStatus keeps the last count after a stop.
     */
    private var frameCount = 0L
    private var startTime = 0L
    
    data class StreamStatus(
        val isStreaming: Boolean,
        val config: StreamConfig?,
        val frameCount: Long,
        val uptime: Long,
        val connectedClients: Int
    )
    
    inner class LocalBinder : Binder() {
        fun getService(): VideoStreamService = this@VideoStreamService
    }
    
    /**
     * Each bind gets the same LocalBinder, through which a client calls getService to reach this
     * instance directly.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    
    override fun onCreate() {
        super.onCreate()
        DebugLogger.info("VideoStreamService created")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Must come before scope.cancel: stopStreaming launches its cleanup atomically, so that
        // coroutine still starts after the scope is cancelled.
        stopStreaming()
        scope.cancel()
        DebugLogger.info("VideoStreamService destroyed")
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if it is killed, but no streaming state is
        // restored; a client must call startStreaming again.
        return START_STICKY
    }
    
    fun startStreaming(config: StreamConfig, onEncoderSurfaceReady: (Surface) -> Unit) {
        // An existing stream keeps its old config; the new config and callback are ignored.
        if (streaming) return
        
        this.config = config
        streaming = true
        startTime = System.currentTimeMillis()
        frameCount = 0
        
        scope.launch {
            try {
                // Create server
                server = StreamServer(config)
                server!!.start(
                    { },
                    { connected, clients -> 
                        DebugLogger.info("Stream status: active=$connected, clients=$clients")
                    }
                )
                
                // Create encoder; every encoded frame is forwarded to the server
                encoder = VideoEncoder(config) { frameData, _ ->
                    server?.sendFrame(frameData)
                    frameCount++
                }
                
                // A null surface means the encoder gave nothing to draw into, so the session is
                // torn down through stopStreaming, which still sees streaming as true.
                val surface = encoder!!.start()
                if (surface != null) {
                    onEncoderSurfaceReady(surface)
                    DebugLogger.info("Streaming started")
                } else {
                    DebugLogger.warn("Failed to get encoder surface")
                    stopStreaming()
                }
            } catch (e: Exception) {
                DebugLogger.error(e, "Error starting stream")
                stopStreaming()
            }
        }
    }
    
    fun stopStreaming() {
        // Makes repeated calls harmless, including the call from onDestroy after an earlier stop.
        if (!streaming) return
        
        streaming = false
        
        // Runs even if the scope is cancelled right after, so resources are always released
        scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                server?.stop()
                server = null
                
                encoder?.stop()
                encoder = null
                
                // For example, started at 1000 ms and stopped at 6000 ms gives 5000 ms.
                val uptime = System.currentTimeMillis() - startTime
                DebugLogger.info("Streaming stopped. Frames: $frameCount, Uptime: ${uptime}ms")
            } catch (e: Exception) {
                DebugLogger.error(e, "Error stopping stream")
            }
        }
    }
    
    /**
     * Builds a snapshot; uptime is 0 while stopped, and clients fall back to 0 when no server
     * exists.
     */
    fun getStatus(): StreamStatus {
        return StreamStatus(
            isStreaming = streaming,
            config = config,
            frameCount = frameCount,
            uptime = if (streaming) System.currentTimeMillis() - startTime else 0,
            connectedClients = server?.getConnectedClientCount() ?: 0
        )
    }
    
    fun isStreaming(): Boolean = streaming
}
