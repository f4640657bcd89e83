/*
 * Data command for a disconnect, with an optional exception cause that defaults to null.
 */
package app.command

import app.error.SendbirdException

data class InternalDisconnectedCommand(
    val cause: SendbirdException? = null
): Command()
