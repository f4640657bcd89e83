package app.core

/**
 * Anything that travels over the event bus: commands parsed from the socket, commands being sent,
 * and the connection and lifecycle commands of the SDK itself.
 */
interface BaseCommand
