package app.command

/**
 * The socket is logged in; a reconnect's LOGI is a connected command as well.
 */
interface ConnectedCommand : ConnectionEvent
