/*
 * Turns seek bar progress into a bitrate label and saves the bitrate in kbps only when the user
 * moved the bar.
 */
package com.velnomex.android

import android.widget.SeekBar

class BitrateSeekBarListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seek: SeekBar?, prog: Int, fromUser: Boolean) {
        // Progress is offset by one, so progress 0 shows 1 Mbps and progress 4 shows 5 Mbps and
        // stores 5000 kbps.
        val mbps = prog + 1
        activity.bitrateValueText.text = "$mbps Mbps"
        if (fromUser) activity.configStore.saveConfig(activity.configStore.config.copy(bitratekbps = mbps * 1000))
    }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
