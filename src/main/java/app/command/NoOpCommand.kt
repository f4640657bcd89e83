/*
 * Stateless singleton Command, so every reference is the same object instance.
 */
package app.command

object NoOpCommand : Command()
