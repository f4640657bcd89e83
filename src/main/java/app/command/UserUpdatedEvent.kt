package app.command

import app.core.BaseCommand
import app.user.CurrentUser

/**
 * Implements BaseCommand directly rather than extending Command.
 */
class UserUpdatedEvent constructor(
    val updatedCurrentUser: CurrentUser,
    val obj: ma.n_2
): BaseCommand
