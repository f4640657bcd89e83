/*
 * A single-method callback that delivers a ReactionEvent or an exception, and either may be null.
 */
package app.callbacks

import app.error.SendbirdException
import app.message.ReactionEvent

fun interface ReactionEventCallback {
    fun onResult(reactionEvent: ReactionEvent?, e: SendbirdException?)
}
