package com.velnomex.android;

import a3.Intrinsics;
import a3.Lambda;

import android.media.MediaFormat;

import p2.Unit;

import z2.Function1;

public final class VbrFormatConfigurer extends Lambda implements Function1 {
    public static final VbrFormatConfigurer INSTANCE = new VbrFormatConfigurer();

    public VbrFormatConfigurer() {
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        MediaFormat format = (MediaFormat) o;
        Intrinsics.checkNotNullParameter(format, "$this$null");
        format.setInteger("bitrate-mode", 1);
        return Unit.INSTANCE;
    }
}
