package app.callbacks

import app.error.SendbirdException
import app.message.MessageEvent

/**
 * The exception is nullable, so implementations handle results with and without an error.
 */
fun interface ReactionEventCallback {
    fun onResult(reactionEvent: MessageEvent?, e: SendbirdException?)
}
