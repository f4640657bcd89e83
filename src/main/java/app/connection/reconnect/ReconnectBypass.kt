package app.connection.reconnect

/**
 * How a later session refresh resumes an internally disconnected connection.
 */
data class ReconnectBypass(
    val forceReconnect: Boolean,
    val reserveReconnect: Boolean = false
)
