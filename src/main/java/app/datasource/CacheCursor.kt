package app.datasource

/**
 * A point in a channel's cached messages: the creation time of the message it stands for.
 */
internal data class CacheCursor(val timestamp: Long)
