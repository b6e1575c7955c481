/*
 * Stand-in for the phone's hardware H.264 encoder under Robolectric: not part of the app. Robolectric's
 * own codec passes the bytes queued into it through to its output, but gives no input surface; this
 * shadow hands out a real Surface (over a SurfaceTexture) from createInputSurface(), so that bytes a test
 * queues into the running codec come out of dequeueOutputBuffer as the encoder's output.
 */
package com.velnomex.android.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class MediaCodecStandIn extends ShadowMediaCodec {
    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
