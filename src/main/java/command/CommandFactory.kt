package command

import app.error.ChatException

/**
 * Creates a command on demand, for example as a fallback. Creation may throw ChatException.
 */
fun interface CommandFactory {
    @Throws(ChatException::class)
    fun create(): ReceiveCommand
}
