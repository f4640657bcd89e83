/*
 * Tracks how far a collection has got. The range checks rely on declaration order, so a new stage
 * must go where those ranges should include it.
 */
package app.lifecycle

/**
 * The stages of a collection, in order; DISPOSED is terminal.
 */
enum class CollectionLifecycle {
    CREATED,
    INITIALIZE_STARTED,
    INITIALIZED_CACHE,
    INITIALIZED,
    DISPOSED;

    /** True from the start of initialize until dispose. */
    fun initializeStarted(): Boolean = this in INITIALIZE_STARTED..INITIALIZED

    /** True once the cached messages are loaded, until dispose. */
    fun initializeCache(): Boolean = this in INITIALIZED_CACHE..INITIALIZED

    fun initializeDone(): Boolean = this == INITIALIZED
}
