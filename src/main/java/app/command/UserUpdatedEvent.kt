package app.command

import app.core.BaseCommand
import app.user.CurrentUser

/**
 * Implements ConnectionEvent directly rather than extending Command.
 */
class UserUpdatedEvent constructor(
    val updatedCurrentUser: CurrentUser,
    val json: com.google.gson.JsonObject
): ConnectionEvent
