/*
 * A single shared function object that sets only the MediaFormat "bitrate-mode" key to VBR.
 * VideoEncoder uses it as its last-resort encoder configuration, after the two low-latency
 * variants.
 */
package com.velnomex.android;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class VbrFormatConfigurer extends Lambda implements Function1 {
    public static final VbrFormatConfigurer INSTANCE = new VbrFormatConfigurer();

    public VbrFormatConfigurer() {
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        MediaFormat format = (MediaFormat) o;
        Intrinsics.checkNotNullParameter(format, "$this$null");
        format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        return Unit.INSTANCE;
    }
}
