/*
 * Backs Kotlin's Random API with the JDK's ThreadLocalRandom, fetched anew on each getImpl call,
 * so each calling thread uses its own generator.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Supplies the current thread's {@link ThreadLocalRandom}.
 */
public final class PlatformThreadLocalRandom extends AbstractPlatformRandom {

    @Override
    public final Random getImpl() {
        final Random current = ThreadLocalRandom.current();

        Intrinsics.checkNotNullExpressionValue(current, "current()");

        return current;
    }

}
