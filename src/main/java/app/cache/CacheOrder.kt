/*
 * Names the two ways cached channels are ranked when their messages are evicted.
 */
package app.cache

/**
 * The order in which channels lose their cached messages when the database outgrows its maximum
 * size: least recently opened in a message collection first, or by a comparator of the app's own.
 */
enum class CacheOrder {
    MESSAGE_COLLECTION_ACCESSED_AT,
    CUSTOM
}
