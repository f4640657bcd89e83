package app.command

import app.core.BaseCommand

/**
 * A command about the connection or the session of the current user.
 */
interface ConnectionEvent : BaseCommand
