package random

import java.io.Serializable

/**
 * Base class for random number generators. The range methods are built
 * on the abstract primitives declared here.
 */
public abstract class RandomSource {
    /**
     * Returns a random value made of [bitCount] random bits.
     */
    public abstract fun nextBits(bitCount: Int): Int

    public abstract fun nextInt(): Int
    public abstract fun nextIntBounded(bound: Int): Int
    public abstract fun nextLong(): Long

    public open fun nextIntInRange(from: Int, until: Int): Int {
        RandomUtil.checkRange(from, until)
        // Can overflow; for example, from = -2 and until = Int.MAX_VALUE give a negative n.
        val n = until - from

        // Int.MIN_VALUE here means a span of exactly 2^31, which is still a power of two.
        if (n > 0 || n == Int.MIN_VALUE) {
            // -n and n keeps only the lowest set bit, so 8 and -8 gives 8.
            if ((-n and n) == n) {
                // n is power of 2
                return from + nextBits(RandomUtil.log2(n))
            }

            // reject values from the incomplete last block of size n so that the result stays uniform
            var value: Int
            do {
                // ushr 1 leaves a non-negative 31-bit value, so the remainder is never negative.
                val bits = nextInt() ushr 1
                // bits - value is the block start; adding n - 1 overflows when that block is
                // incomplete.
                value = bits % n
            } while (bits - value + (n - 1) < 0)

            return from + value
        } else {
            // the range is wider than Int.MAX_VALUE: draw until the value falls in [from, until)
            while (true) {
                // The range covers over half of all Ints, so each draw succeeds more than half the
                // time.
                val rnd = nextInt()
                if (from <= rnd && rnd < until)
                    return rnd
            }
        }
    }

    /**
     * Returns a value of **`Long`** type between origin (inclusive) and bound (exclusive).
     */
    public open fun nextLongInRange(from: Long, until: Long): Long {
        RandomUtil.checkRangeLong(from, until)
        // Overflows to zero or a negative value when the span exceeds Long.MAX_VALUE.
        val n = until - from

        if (n > 0) {
            if ((-n and n) == n) {
                // n is power of 2

                val nLow = n.toInt()
                // For a power of two, exactly one of nLow and nHigh is nonzero.
                val nHigh = (n ushr 32).toInt()

                // Masking with 2^32 - 1 drops sign extension, keeping the result non-negative.
                val result = if (nLow != 0) {
                    // the range fits in the low 32 bits
                    nextBits(RandomUtil.log2(nLow)).toLong() and (1L shl 32) - 1
                } else if (nHigh == 1) {
                    // nHigh == 1 means n = 2^32, which one full 32-bit draw covers.
                    nextInt().toLong() and (1L shl 32) - 1
                } else {
                    // combine the most significant bits and the least significant bits
                    val high = nextBits(RandomUtil.log2(nHigh)).toLong() shl 32
                    // For n = 2^40, nHigh is 256, giving 8 high bits over 32 low bits.
                    high + (nextInt().toLong() and (1L shl 32) - 1)
                }

                return from + result
            }

            // reject values from the incomplete last block of size n so that the result stays uniform
            while (true) {
                val bits = nextLong() ushr 1
                val value = bits % n
                if (bits - value + (n - 1) >= 0L) {
                    return from + value
                }
            }
        } else {
            // the range is wider than Long.MAX_VALUE: draw until the value falls in [from, until)
            while (true) {
                val rnd = nextLong()
                if (from <= rnd && rnd < until)
                    return rnd
            }
        }
    }

    /**
     * Default instance that delegates to the platform's default generator.
     */
    public companion object Companion : RandomSource(), Serializable {
        private val defaultRandom: RandomSource = id.b_2.a.b()

        override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)
        override fun nextInt(): Int = defaultRandom.nextInt()
        override fun nextIntBounded(bound: Int): Int = defaultRandom.nextIntBounded(bound)
        /**
         * The range methods also delegate, so any range logic the default generator overrides is
         * used.
         */
        override fun nextIntInRange(from: Int, until: Int): Int = defaultRandom.nextIntInRange(from, until)
        override fun nextLong(): Long = defaultRandom.nextLong()
        override fun nextLongInRange(from: Long, until: Long): Long = defaultRandom.nextLongInRange(from, until)
    }
}
