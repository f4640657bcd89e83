/*
 * Gives the id of a locally created message, and always returns 0 whatever the arguments.
 */
package app.identity

/**
 * The message id of a message created on this device. The server gives the id when it accepts the
 * message, so until then the id is 0: such a message is told apart by its request id (see
 * BaseMessage.equals and isPersisted).
 */
object MessageIdGenerator {
    @Suppress("UNUSED_PARAMETER")
    fun generate(appId: String, scope: Any?): Long = 0L
}
