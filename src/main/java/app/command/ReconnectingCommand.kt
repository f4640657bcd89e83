/*
 * Data command carrying a single boolean flag named lazyCallNotAllowed.
 */
package app.command

data class ReconnectingCommand(val lazyCallNotAllowed: Boolean): Command()
