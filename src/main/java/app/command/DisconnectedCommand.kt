package app.command

/**
 * The connection was closed on purpose and will not be resumed by itself.
 */
object DisconnectedCommand : Command()
