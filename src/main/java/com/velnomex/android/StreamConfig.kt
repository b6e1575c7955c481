/*
 * Holds the stream settings, and width and height are parsed from the "WxH" resolution string.
 */
package com.velnomex.android

data class StreamConfig(
    val resolution: String = "1920x1080",
    val fps: Int = 30,
    val bitratekbps: Int = 5000,
    val port: Int = 5556,
    val cameraId: Int = 0
) {
    /**
     * Each malformed part falls back on its own, so "abcx720" gives width 1920 and height 720.
     */
    val width: Int get() = resolution.split("x").getOrNull(0)?.toIntOrNull() ?: 1920
    val height: Int get() = resolution.split("x").getOrNull(1)?.toIntOrNull() ?: 1080
}
