package app.command

/**
 * Base for command objects; subclasses call the no-argument constructor.
 */
abstract class Command: ConnectionEvent {
    constructor()
}
