package random

import java.util.Random

/**
 * A base class for wrappers around existing [java.util.Random]
 */
public abstract class RandomBase : RandomSource() {
    /**
     * The wrapped [java.util.Random] that supplies all values.
     */
    public abstract val random: Random

    override fun nextBits(bitCount: Int): Int =
        RandomUtil.takeUpperBits(random.nextInt(), bitCount)

    override fun nextInt(): Int = random.nextInt()

    /**
     * java.util.Random.nextInt(bound) throws IllegalArgumentException when bound is not positive.
     */
    override fun nextIntBounded(bound: Int): Int = random.nextInt(bound)

    override fun nextLong(): Long = random.nextLong()


}
