/*
 * Guards a Long with one lock so each compare-and-set below is atomic; increaseTo and decreaseTo
 * change it only toward the candidate and report whether they did.
 */
package app.concurrency

class MonotonicLong(
    private val initialValue: Long
) {
    private val lock = Object()
    internal var value: Long = initialValue
        get() = synchronized(lock) {
            field
        }
        set(value) = synchronized(lock) {
            field = value
        }

    fun increaseTo(candidate: Long): Boolean = synchronized(lock) {
        if (value < candidate) {
            value = candidate
            true
        } else {
            false
        }
    }

    fun decreaseTo(candidate: Long): Boolean = synchronized(lock) {
        if (value > candidate) {
            value = candidate
            true
        } else {
            false
        }
    }

    /**
     * initialValue counts as unset: with an initial value of 0, candidate 5 is taken, then 3
     * replaces it, but 7 returns false.
     */
    fun setIfLowerOrInitial(candidate: Long): Boolean = synchronized(lock) {
        if (value == initialValue || value > candidate) {
            value = candidate
            true
        } else {
            false
        }
    }
}
