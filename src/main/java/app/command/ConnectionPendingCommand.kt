package app.command

/**
 * A connect has started and waits for the socket.
 */
object ConnectionPendingCommand : Command()
