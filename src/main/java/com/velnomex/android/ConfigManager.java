/*
 * Stores the streaming settings in the app's private SharedPreferences file and reads them back.
 * getConfig builds a StreamConfig from five keys, using built-in defaults for any key never
 * written. saveConfig writes all five keys, and the setters each write one. Every write uses
 * apply(), so later reads in the process see the new value at once while the disk write finishes
 * in the background.
 */
package com.velnomex.android;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConfigManager {
    public final SharedPreferences prefs;

    public ConfigManager(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // The file name is the package name plus "_preferences", the same name the platform uses
        // for an app's default shared preferences.
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public final StreamConfig getConfig() {
        final SharedPreferences prefs1 = this.prefs;
        final String s = prefs1.getString("resolution", "1920x1080");
        // getString can still return null when the key holds a null string, so the default is
        // applied a second time here.
        final String resolution = (s != null ? s : "1920x1080");
        final int fps = prefs1.getInt("fps", 30);
        final int bitrate = prefs1.getInt("bitrate", 5000);
        final int port = prefs1.getInt("port", 5556);
        final int cameraId = prefs1.getInt("camera_id", 0);
        // With nothing saved, this gives "1920x1080", 30 fps, 5000 bitrate, port 5556 and camera
        // 0.
        return new StreamConfig(resolution, fps, bitrate, port, cameraId);
    }

    public final void saveConfig(final StreamConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("resolution", config.getResolution());
        editor.putInt("fps", config.getFps());
        editor.putInt("bitrate", config.getBitratekbps());
        editor.putInt("port", config.getPort());
        editor.putInt("camera_id", config.getCameraId());
        // All five values go through one editor, so they are committed together rather than in
        // five separate writes.
        editor.apply();
    }

    public final void setResolution(final String resolution) {
        Intrinsics.checkNotNullParameter(resolution, "resolution");
        this.prefs.edit().putString("resolution", resolution).apply();
    }

    public final void setFps(final int fps) {
        this.prefs.edit().putInt("fps", fps).apply();
    }

    public final void setBitrate(final int bitrate) {
        this.prefs.edit().putInt("bitrate", bitrate).apply();
    }

    public final void setPort(final int port) {
        this.prefs.edit().putInt("port", port).apply();
    }
}
