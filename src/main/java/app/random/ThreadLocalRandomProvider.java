package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends Y5.a_2 {
    /**
     * The generator belongs to the calling thread; do not share it across threads.
     */
    @Override
    public Random c() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
