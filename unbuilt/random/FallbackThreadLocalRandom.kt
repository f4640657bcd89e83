/*
 * Extends RandomBase, supplying the Random it works from out of the ImplStorage held in
 * implStorage.
 */
package random

import java.util.Random

internal class FallbackThreadLocalRandom : RandomBase() {

    val implStorage = ImplStorage()

    /**
     * Read from implStorage on every access rather than cached.
     */
    override val random: Random
        get() = implStorage.get()
}
