/*
 * Delivery builds an ordered handler set for each command. The current user manager comes first,
 * then the general subscribers in the order they were added, then every handler registered for a
 * class the command is an instance of, superclasses and interfaces included. Asynchronous
 * dispatches run on one single-thread executor, so they are delivered in the order they were
 * dispatched. The copy-on-write sets let subscribe and unsubscribe run while a delivery iterates.
 */
package app.event

import android.content.Context
import app.concurrency.ExecutorFactory
import app.core.BaseCommand
import app.log.Logger
import app.sdk.AppContext
import app.user.CurrentUserManager
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ConcurrentHashMap

/**
 * The event bus. Commands go to the current user manager first, then to every subscriber and to
 * the handlers subscribed to the command's class; each handler gets a command once.
 */
internal class EventDispatcher(
    private val context: Context,
    private val appContext: AppContext,
    private val currentUserManager: CurrentUserManager
) {
    private val subscribers = CopyOnWriteArraySet<CommandHandler>()
    private val commandSubscribers = ConcurrentHashMap<Class<*>, CopyOnWriteArraySet<CommandHandler>>()
    private val executor = ExecutorFactory.newSingleExecutor("ed-d")

    fun subscribe(handler: CommandHandler) {
        subscribers.add(handler)
    }

    fun unsubscribe(handler: CommandHandler) {
        subscribers.remove(handler)
        // One call undoes both subscribe and subscribeCommands for the handler.
        commandSubscribers.values.forEach { it.remove(handler) }
    }

    fun subscribeCommands(commandClass: Class<*>, handlers: List<CommandHandler>) {
        commandSubscribers.getOrPut(commandClass) { CopyOnWriteArraySet() }.addAll(handlers)
    }

    /**
     * Runs the handlers on the dispatcher thread, or on the caller's thread when synchronous.
     */
    fun dispatch(command: BaseCommand, isSynchronous: Boolean = false) {
        if (isSynchronous) {
            deliver(command)
        } else {
            executor.execute { deliver(command) }
        }
    }

    private fun deliver(command: BaseCommand) {
        // The LinkedHashSet drops a handler met twice, such as one subscribed both generally and
        // for the command's class, and it keeps the first-added order.
        val handlers = LinkedHashSet<CommandHandler>()
        handlers.add(currentUserManager)
        handlers.addAll(subscribers)
        commandSubscribers.forEach { (cls, set) -> if (cls.isInstance(command)) handlers.addAll(set) }
        handlers.forEach { handler ->
            try {
                // The completion callback is empty; an exception from one handler is logged, and
                // the remaining handlers still get the command.
                handler.onEvent(command) {}
            } catch (e: Exception) {
                Logger.warn("dispatch($command) to $handler failed: $e")
            }
        }
    }
}
