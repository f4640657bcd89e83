package random2

import random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomBase() {

    /**
     * Generates a pseudo-random integer number between [from] and [until].
     */
    override fun nextIntInRange(from: Int, until: Int): Int {
        // until is exclusive. from >= until throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    /**
     * Generates a pseudo-random long number between [from] and [until].
     */
    override fun nextLongInRange(from: Long, until: Long): Long {
        // until is exclusive. from >= until throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextLong(from, until)
    }

    /**
     * Returns the calling thread's instance. It must not be handed to other threads, and setSeed
     * on it throws.
     */
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
