/*
 * Supplies Kotlin's random API with a java.util.Random backed by ThreadLocalRandom.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends kotlin.random.AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        // Looked up on each call, so the generator returned belongs to the calling thread.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
