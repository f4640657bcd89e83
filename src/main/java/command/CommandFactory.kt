package command

import app.error.SendbirdException

/**
 * Creates a command on demand, for example as a fallback. Creation may throw SendbirdException.
 */
fun interface CommandFactory {
    @Throws(SendbirdException::class)
    fun create(): ReceiveCommand
}
