/*
 * Data command carrying a LogoutReason, so two instances are equal when their reasons are equal.
 */
package app.command

import app.connection.context.LogoutReason

data class LogoutCommand(val reason: LogoutReason) : Command()
