package c3;

import a3.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Supplies the current thread's {@link ThreadLocalRandom}.
 */
public final class a_2 extends b3.a_2 {

    @Override
    public final Random a() {
        final Random current = ThreadLocalRandom.current();

        Intrinsics.checkNotNullExpressionValue(current, "current()");

        return current;
    }

}
