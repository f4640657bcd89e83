package app.event

import app.core.BaseCommand

/**
 * Receives the commands of the event bus. The completion handler must be called once the command
 * has been handled.
 */
fun interface CommandHandler {
    fun onEvent(command: BaseCommand, completionHandler: () -> Unit)
}
