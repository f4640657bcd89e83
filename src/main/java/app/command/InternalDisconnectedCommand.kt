package app.command

import app.error.ChatException

/**
 * cause defaults to null when no error is attached.
 */
data class InternalDisconnectedCommand(
    val cause: ChatException? = null
): Command()
