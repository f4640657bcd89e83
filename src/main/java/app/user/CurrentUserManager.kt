/*
 * Keeps currentUser in step with commands. Login, reconnection and API authentication install the
 * user they carry, a user update replaces it, logout clears it, and every other command leaves it
 * as it is.
 */
package app.user

import app.command.AuthenticatedByApiCommand
import app.command.LogiEventCommand
import app.command.ReconnectedCommand
import app.command.LogoutCommand
import app.command.UserUpdatedEvent
import app.core.BaseCommand
import app.event.CommandHandler

/**
 * Holds the user of the last login. It is told every command before the other subscribers, so they
 * already see the new user.
 */
class CurrentUserManager : CommandHandler {
    @Volatile
    var currentUser: CurrentUser? = null

    fun isLoggedIn(): Boolean = currentUser != null

    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        when (command) {
            is LogiEventCommand -> currentUser = command.logiEvent.connection.currentUser
            is ReconnectedCommand -> currentUser = command.logiEvent.connection.currentUser
            is AuthenticatedByApiCommand -> currentUser = command.loginInfo.currentUser
            is UserUpdatedEvent -> currentUser = command.updatedCurrentUser
            is LogoutCommand -> currentUser = null
        }
        // completionHandler runs for every command, whether or not it touched the user.
        completionHandler()
    }

    /**
     * With clearUser false, the user is kept.
     */
    fun destroy(clearUser: Boolean) {
        if (clearUser) currentUser = null
    }
}
