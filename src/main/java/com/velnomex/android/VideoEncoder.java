/*
 * Runs an H.264 ("video/avc") MediaCodec encoder that takes input from a Surface and passes each
 * encoded buffer to onFrameEncoded. start tries three format configurations in turn. It returns
 * the input Surface of the first one that configures and starts, or null if every one is rejected.
 * On success it starts a drain thread that polls output while isEncoding is set, keeps the
 * codec-config buffer, and prepends it to every later key frame. stop clears isEncoding and then
 * stops and releases the codec. The drain thread exits when it next sees the flag cleared or the
 * codec null.
 */
package com.velnomex.android;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;

import timber.log.Timber;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class VideoEncoder {
    public final StreamConfig config;
    /**
     * Called on the drain thread with the encoded bytes and the buffer's presentation time in
     * microseconds.
     */
    public final Function2<byte[], Long, Unit> onFrameEncoded;
    public MediaCodec codec;
    /**
     * Shared with the drain thread: set true after a successful start, and cleared by stop() to
     * end that thread's loop.
     */
    public boolean isEncoding;
    /**
     * Counts the non-config buffers handed to onFrameEncoded. Only the drain thread increments it,
     * and start() never resets it.
     */
    public long frameCount;

    public VideoEncoder(final StreamConfig config, final Function2<? super byte[], ? super Long, Unit> onFrameEncoded) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(onFrameEncoded, "onFrameEncoded");

        this.config = config;
        this.onFrameEncoded = (Function2<byte[], Long, Unit>) onFrameEncoded;
    }

    public final long getFrameCount() {
        return this.frameCount;
    }

    public final Surface start() {
        final StreamConfig cfg = this.config;
        final int width = cfg.getWidth();
        final int height = cfg.getHeight();
        // Converts the configured kbps to bits per second. For example, 5000 kbps becomes
        // 5,000,000 bps.
        final int bitrateBps = cfg.getBitratekbps() * 1000;

        Function1 lowLatencyCbr;
        Function1 lowLatencyVbr;
        Function1 plainVbr;

        Surface surface = null;
        // Each optional key is set in its own try block, so a failure on one key does not skip the
        // keys after it.
        final class LowLatencyCbr extends Lambda implements Function1 {
            public LowLatencyCbr() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                MediaFormat format = (MediaFormat) o;
                Intrinsics.checkNotNullParameter(format, "$this$null");
                format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                try {
                    // A priority of 0 requests real-time encoding priority.
                    format.setInteger("priority", 0);
                } catch (final Exception e) {
                    // ignore
                }

                try {
                    // The operating rate is set to the configured fps, so the codec plans for that
                    // throughput.
                    format.setInteger("operating-rate", VideoEncoder.this.config.getFps());
                } catch (final Exception e) {
                    // ignore
                }

                // The "latency" key is applied only on API 30 and above, and "max-bframes" only on
                // API 29 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        format.setInteger("latency", 0);
                    } catch (final Exception e) {
                        // ignore
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        format.setInteger("max-bframes", 0);
                    } catch (final Exception e) {
                        // ignore
                    }
                }

                return Unit.INSTANCE;
            }
        }
        lowLatencyCbr = new LowLatencyCbr();

        // Identical to LowLatencyCbr except that it uses the VBR bitrate mode.
        final class LowLatencyVbr extends Lambda implements Function1 {
            public LowLatencyVbr() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                MediaFormat format = (MediaFormat) o;
                Intrinsics.checkNotNullParameter(format, "$this$null");
                format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                try {
                    format.setInteger("priority", 0);
                } catch (final Exception e) {
                    // ignore
                }

                try {
                    format.setInteger("operating-rate", VideoEncoder.this.config.getFps());
                } catch (final Exception e) {
                    // ignore
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        format.setInteger("latency", 0);
                    } catch (final Exception e) {
                        // ignore
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        format.setInteger("max-bframes", 0);
                    } catch (final Exception e) {
                        // ignore
                    }
                }

                return Unit.INSTANCE;
            }
        }
        lowLatencyVbr = new LowLatencyVbr();
        plainVbr = VbrFormatConfigurer.INSTANCE;
        // Encoder configurations, tried in order until one is accepted.
        Iterator iterator = CollectionsKt.listOf(
                new Pair[] {
                        new Pair("low-latency CBR", lowLatencyCbr),
                        new Pair("low-latency VBR", lowLatencyVbr),
                        new Pair("plain VBR (fallback)", plainVbr)
                }
        ).iterator();

        // Each pass tries one configuration on a fresh codec and format. The method returns the
        // Surface on the first success, or null once the list is used up.
        while (true) {
            Pair candidate;
            MediaCodec attempt = null;

            String mimeType;

            MediaFormat format = null;

            if (iterator.hasNext()) {
                candidate = (Pair) iterator.next();
                String configLabel = (String) candidate.getFirst();
                Function1<MediaFormat, Unit> configurer = (Function1) candidate.getSecond();

                mimeType = "video/avc";
                // A new format is built for every attempt, so keys set by a rejected configurer do
                // not carry over to the next one.
                format = MediaFormat.createVideoFormat(mimeType, width, height);
                // The surface color format means input frames come through the Surface from
                // createInputSurface rather than through input byte buffers.
                format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger("bitrate", bitrateBps);
                format.setInteger("frame-rate", cfg.getFps());
                // Requests a key frame every 2 seconds. At 30 fps, that is one key frame every 60
                // frames.
                format.setInteger("i-frame-interval", 2);
                // The configurer runs after the shared keys, so it adds the mode-specific settings
                // on top of them.
                configurer.invoke(format);

                try {
                    attempt = MediaCodec.createEncoderByType(mimeType);
                    attempt.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // MediaCodec requires createInputSurface to be called after configure and
                    // before start.
                    surface = attempt.createInputSurface();
                    Intrinsics.checkNotNullExpressionValue(surface, "createInputSurface(...)");
                    attempt.start();

                    // The codec and isEncoding are published before the drain thread starts, so
                    // the thread's first loop check passes.
                    this.codec = attempt;
                    this.isEncoding = true;
                    Timber.Forest.d("Video encoder started (" + configLabel + "): " + width + "x" + height + " @ " + cfg.getFps() + "fps, " + bitrateBps / 1000 + "kbps");

                    // Pulls encoded output on a background thread; SPS/PPS headers are prepended to key frames.
                    final class DrainTask extends Lambda implements Function0 {
                        public DrainTask() {
                            super(0);
                        }

                        @Override
                        public final Object invoke() {
                            // Local to the drain thread. It stays null until a codec-config buffer
                            // arrives, so any key frame before that is sent without headers.
                            byte[] codecConfig = null;
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                            while (VideoEncoder.this.isEncoding) {
                                byte[] frame;
                                MediaCodec codec;
                                try {
                                    codec = VideoEncoder.this.codec;
                                    if (codec == null) {
                                        break;
                                    }

                                    // Waits up to 10 ms (10,000 µs). Other negative results, such
                                    // as try-again-later, simply go round the loop again.
                                    final int index = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                                    int size;

                                    if (index >= 0) {
                                        final MediaCodec encoderCodec = VideoEncoder.this.codec;
                                        Intrinsics.checkNotNull(encoderCodec);
                                        ByteBuffer buffer = encoderCodec.getOutputBuffer(index);
                                        Intrinsics.checkNotNull(buffer);

                                        final Buffer outputBuffer = buffer;
                                        // Narrowing position and limit to the valid region makes
                                        // get(frame) copy exactly bufferInfo.size bytes, starting
                                        // at the offset.
                                        outputBuffer.position(bufferInfo.offset);
                                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                        size = bufferInfo.size;
                                        frame = new byte[size];

                                        buffer.get(frame);

                                        final int flagsRaw = bufferInfo.flags;
                                        final boolean isConfig = (flagsRaw & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                                        final boolean isKeyFrame = (flagsRaw & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                                        if (isConfig) {
                                            codecConfig = frame;
                                            Timber.Forest.d("Captured H.264 Configuration Headers (SPS/PPS)");
                                        } else {
                                            final Function2 listener = VideoEncoder.this.onFrameEncoded;

                                            // The headers are prepended so that each key frame can
                                            // be decoded on its own. For example, 30 bytes of
                                            // headers and a 5000-byte key frame give one 5030-byte
                                            // buffer with the headers first.
                                            if (isKeyFrame && codecConfig != null) {
                                                byte[] combined = new byte[codecConfig.length + size];
                                                System.arraycopy(codecConfig, 0, combined, 0, codecConfig.length);
                                                System.arraycopy(frame, 0, combined, codecConfig.length, size);
                                                listener.invoke(combined, bufferInfo.presentationTimeUs);
                                            } else {
                                                listener.invoke(frame, bufferInfo.presentationTimeUs);
                                            }

                                            VideoEncoder.this.frameCount++;
                                        }

                                        final MediaCodec encoderCodec2 = VideoEncoder.this.codec;
                                        Intrinsics.checkNotNull(encoderCodec2);
                                        // Every dequeued index must be given back to the codec;
                                        // render=false because the output is not drawn to a
                                        // surface.
                                        encoderCodec2.releaseOutputBuffer(index, false);
                                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        final MediaCodec encoderCodec3 = VideoEncoder.this.codec;
                                        Intrinsics.checkNotNull(encoderCodec3);
                                        // A format change is only logged. The headers are captured
                                        // through the config flag above instead.
                                        Timber.Forest.d("Encoder format changed: " + encoderCodec3.getOutputFormat());
                                    }

                                    // An exception does not end the thread, because the loop goes
                                    // round again. The thread ends only when isEncoding is false
                                    // or the codec is null. Errors thrown after stop() has
                                    // released the codec go unlogged.
                                    continue;
                                } catch (final Exception e) {
                                    if (VideoEncoder.this.isEncoding) {
                                        Timber.Forest.e(e, "Error draining encoder");
                                    }
                                }
                            }

                            return Unit.INSTANCE;
                        }
                    }

                    // The drain thread is non-daemon and unnamed, and it is started as soon as it
                    // is created.
                    ThreadsKt.thread(false, false, null, null, -1, new DrainTask()).start();
                    return surface;
                } catch (final Exception e) {
                    // The rejected codec and any Surface it produced are released before the next
                    // configuration is tried.
                    Timber.Forest.w(e, "Encoder config '" + configLabel + "' rejected \u2014 trying next fallback");

                    if (attempt != null) {
                        try {
                            attempt.release();
                        } catch (final Exception e2) {
                            // ignore
                        }
                    }

                    if (surface != null) {
                        surface.release();
                        // Resetting the Surface means a later failure never releases this one
                        // again.
                        surface = null;
                    }

                    continue;
                }
            }

            Timber.Forest.e("All encoder configurations failed for " + width + "x" + height + " @ " + cfg.getFps() + "fps");
            // When every configuration has been rejected, codec stays null, isEncoding stays
            // false, and no drain thread runs.
            return null;
        }
    }

    public final void stop() {
        try {
            // The flag is cleared before the codec is stopped, so the drain thread's loop ends and
            // its errors from the stopping codec are not logged.
            this.isEncoding = false;
            final MediaCodec codecInstance = this.codec;

            if (codecInstance != null) {
                codecInstance.stop();
            }

            final MediaCodec currentInstance = this.codec;
            if (currentInstance != null) {
                currentInstance.release();
            }

            // With the codec null, a drain thread that is still looping breaks out at its null
            // check.
            this.codec = null;
            Timber.Forest.d("Video encoder stopped. Frames encoded: " + this.frameCount);
        } catch (final Exception e) {
            Timber.Forest.e(e, "Error stopping video encoder");
        }
    }
}
