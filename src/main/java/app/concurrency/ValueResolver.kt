/*
 * Picks either the new pair or the current pair as a whole; the values are never mixed.
 */
package app.concurrency

/**
 * Resolves a pair of settings where one replaces the other (e.g. a profile file or URL): the new
 * values win when either is given; with neither, the current ones stay.
 */
object ValueResolver {
    /**
     * With current ("a", "b") and new (null, "y"), the result is (null, "y"), not ("a", "y").
     */
    fun <A, B> resolve(currentA: A?, newA: A?, currentB: B?, newB: B?): Pair<A?, B?> =
        if (newA == null && newB == null) currentA to currentB else newA to newB
}
