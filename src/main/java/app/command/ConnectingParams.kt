package app.command


/**
 * Connection credentials; authToken may be null.
 */
interface ConnectingParams : ConnectionEvent {
    val userId: String
    val authToken: String?
}
