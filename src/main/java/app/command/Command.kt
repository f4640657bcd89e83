/*
 * Abstract connection-event base that the command classes extend through its empty constructor.
 */
package app.command

import app.core.BaseCommand

abstract class Command: ConnectionEvent {
    constructor()
}
